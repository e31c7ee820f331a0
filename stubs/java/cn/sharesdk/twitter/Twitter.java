// Stand-in for ShareSDK's Twitter platform (service not available here): see Platform.
package cn.sharesdk.twitter;

import cn.sharesdk.framework.Platform;

public class Twitter extends Platform {

    public static final String NAME = "Twitter";

    public Twitter() {
        super(NAME);
    }

    public static class ShareParams extends Platform.ShareParams {
    }
}
