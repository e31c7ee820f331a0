// Stand-in for ShareSDK's platform lookup (service not available here): see Platform.
package cn.sharesdk.framework;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.twitter.Twitter;

public class ShareSDK {

    /** A platform by name, or null for one the app has not got. */
    public static Platform getPlatform(String name) {
        if (Facebook.NAME.equals(name)) {
            return new Facebook();
        } else if (Twitter.NAME.equals(name)) {
            return new Twitter();
        }
        return null;
    }
}
