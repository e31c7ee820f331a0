package com.evsavo.project.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentUtils {
	/**
	 * 用指定的fragment来替换FragmentContainer原先存在的Fragment(如果有的话)。
	 * @param manager Fragment管理器
	 * @param fragment Fragment
	 * @param container 包裹容器对应的ID
	 * @param addToBackStack 是否加入到回退栈
	 * @param animations 使用的动画。需4个参数。为null或者不符合则忽略
	 */
	public static void replaceFragment(FragmentManager manager, Fragment fragment, int container, boolean addToBackStack, int... animations){
		// Each helper builds and commits its own transaction, so calls are not batched and each
		// commit is scheduled separately.
		FragmentTransaction transaction = manager.beginTransaction();
		// Animations apply only when exactly four ids are given (enter, exit, pop enter, pop
		// exit); any other count is silently ignored.
		if(animations != null && animations.length == 4){
			transaction.setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
		}
		// replace removes every fragment currently in the container before adding this one.
		transaction.replace(container, fragment);
		// The back stack entry has no name, so it can only be popped by position, not by name.
		if(addToBackStack)
			transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * 添加fragment。
	 * @param manager Fragment管理器
	 * @param fragment Fragment
	 * @param container 包裹容器对应的ID
	 * @param addToBackStack 是否加入到回退栈
	 * @param animations 使用的动画。需4个参数。为null或者不符合则忽略
	 */
	public static void addFragment(FragmentManager manager, Fragment fragment, int container, boolean addToBackStack, int[] animations){
		FragmentTransaction transaction = manager.beginTransaction();
		if(animations != null && animations.length == 4){
			transaction.setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
		}
		// add keeps existing fragments in the container, so views stack on top of each other.
		transaction.add(container, fragment);
		if(addToBackStack)
			transaction.addToBackStack(null);
		transaction.commit();
	}
	/**
	 * 删除fragment。
	 * @param manager Fragment管理器
	 * @param fragment Fragment
	 * @param animations 使用的动画。需4个参数。为null或者不符合则忽略
	 */
	public static void removeFragment(FragmentManager manager, Fragment fragment, int... animations){
		FragmentTransaction transaction = manager.beginTransaction();
		if(animations != null && animations.length == 4){
			transaction.setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
		}
		transaction.remove(fragment);
		transaction.commit();
	}

	/**
	 * 显示fragment。
	 * @param manager Fragment管理器
	 * @param fragment Fragment
	 * @param animations 使用的动画。需4个参数。为null或者不符合则忽略
	 */
	public static void attachFragment(FragmentManager manager, Fragment fragment, int... animations){
		FragmentTransaction transaction = manager.beginTransaction();
		if(animations != null && animations.length == 4){
			transaction.setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
		}
		transaction.attach(fragment);
		transaction.commit();
	}

	/**
	 * 分离fragment。
	 * @param manager Fragment管理器
	 * @param fragment Fragment
	 * @param animations 使用的动画。需4个参数。为null或者不符合则忽略
	 */
	public static void detachFragment(FragmentManager manager, Fragment fragment, int... animations){
		FragmentTransaction transaction = manager.beginTransaction();
		if(animations != null && animations.length == 4){
			transaction.setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
		}
		// detach destroys the fragment's view but keeps the fragment in the manager;
		// attachFragment rebuilds it.
		transaction.detach(fragment);
		transaction.commit();
	}

	/**
	 * 隐藏fragment。
	 * @param manager Fragment管理器
	 * @param fragment Fragment
	 * @param animations 使用的动画。需4个参数。为null或者不符合则忽略
	 */
	public static void hideFragment(FragmentManager manager, Fragment fragment, int... animations){
		FragmentTransaction transaction = manager.beginTransaction();
		if(animations != null && animations.length == 4){
			transaction.setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
		}
		// hide only changes visibility; the fragment and its view stay alive.
		transaction.hide(fragment);
		transaction.commit();
	}

}
