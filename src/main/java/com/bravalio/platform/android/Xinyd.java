package com.bravalio.platform.android;

import com.bravalio.platform.android.exception.XinydCallMethodBeforeInitException;
import com.bravalio.platform.android.fb.FacebookFunction;
import com.bravalio.platform.android.fb.FacebookInterface;

/** The SDK's entry points for a game. */
public class Xinyd {

	public interface GetFacebookLikeAmountCompleteListener {
		void onComplete(int amount);

		void onFailed(Exception e);
	}

	/**
	 * Asks Facebook for the page's like count. The result reaches the listener on a worker thread
	 * of its own, since the windows prepare a looper where it arrives.
	 */
	public static void getFacebookLikeAmount(String pageId, final GetFacebookLikeAmountCompleteListener listener)
			throws XinydCallMethodBeforeInitException {
		if (Constant.activity == null) {
			throw new XinydCallMethodBeforeInitException("getFacebookLikeAmount");
		}
		FacebookFunction.getInstance(Constant.activity).getFacebookLikedAmount(pageId, new FacebookInterface.OnPublicCompleteListener() {
			@Override
			public void onComplete(final XinydResponse response) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (response.isSuccess()) {
							listener.onComplete(Integer.parseInt(response.getExtras()));
						} else {
							listener.onFailed(new Exception(response.getMsg()));
						}
					}
				}).start();
			}
		});
	}
}
