package com.alribex.app;

/**
 * DCloud project resources reference class.
 */
public final class R {
	private R() {}

	public final static class drawable {
			private drawable() {}
			public static int icon=2131099842;
			public static int splash=2131099880;
			public static int splash_for_android11=2131099881;
	}
	public final static class string {
			private string() {}
			public static int app_name=2131558428;
			public static int dcloud_privacy_prompt_accept_button_text=2131558656;
			public static int dcloud_privacy_prompt_message=2131558658;
			public static int dcloud_privacy_prompt_refuse_button_text=2131558659;
			public static int dcloud_privacy_prompt_title=2131558660;
	}
	public final static class style {
			private style() {}
			public static int DCloudActivityTheme=2131624100;
			public static int DCloudActivityWithSPlashTheme=2131624101;
			public static int DCloudSplashTheme=2131624102;
			public static int DCloudTranslucentTheme=2131624105;
	}
}
