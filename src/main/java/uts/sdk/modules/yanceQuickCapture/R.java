package uts.sdk.modules.yanceQuickCapture;

/**
 * Module resources reference class.
 */
public final class R {
	private R() {}
}
