package com.tencent.msepay.sdk;

public final class R {
	private R() {}

	public static final class drawable {
		public static int msepay_arrow = 0x7f0700de;
		public static int msepay_loading = 0x7f0700df;
		public static int msepay_loading_back_bg = 0x7f0700e0;
		public static int msepay_loading_snapshot = 0x7f0700e1;
		public static int msepay_rounded_rect_white_bg = 0x7f0700e2;

		private drawable() {}
	}

	public static final class id {
		public static int back = 0x7f080048;
		public static int button_cancel = 0x7f08005a;
		public static int button_confirm = 0x7f08005b;
		public static int msepay_lite_back = 0x7f0800f7;
		public static int msepay_lite_navigation_bar = 0x7f0800f8;
		public static int msepay_lite_title = 0x7f0800f9;
		public static int msepay_lite_webview = 0x7f0800fa;
		public static int navigation_bar = 0x7f0800fe;
		public static int tenpay_progress_txt = 0x7f080165;
		public static int text_msg = 0x7f08016d;
		public static int title = 0x7f080170;
		public static int webview = 0x7f08019f;

		private id() {}
	}

	public static final class layout {
		public static int msepay_circle_progess = 0x7f0b0052;
		public static int msepay_common_dialog = 0x7f0b0053;
		public static int msepay_lite_webview = 0x7f0b0054;
		public static int msepay_webview = 0x7f0b0055;

		private layout() {}
	}

	public static final class string {
		public static int msepay_app_name = 0x7f0e016a;
		public static int msepay_common_error = 0x7f0e016b;
		public static int msepay_ok = 0x7f0e016c;
		public static int msepay_user_cancel = 0x7f0e016d;
		public static int msepay_wait_moment = 0x7f0e016e;
		public static int msepay_wx_not_installed = 0x7f0e016f;

		private string() {}
	}

	public static final class style {
		public static int msepay_dialog = 0x7f0f017d;
		public static int msepay_loading_big = 0x7f0f017e;
		public static int msepay_no_title_and_full_screen_style = 0x7f0f017f;
		public static int msepay_transparent = 0x7f0f0180;

		private style() {}
	}
}
