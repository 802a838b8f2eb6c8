package com.umeng.message.push;

public final class R {
	private R() {
	}

	/**
	 * id category
	 */
	public static final class id {
		private id() {
		}

		public static int um_interstitial_frame = 0x7f0a0706;
		public static int um_interstitial_mark = 0x7f0a0709;
		public static int um_interstitial_tv_title = 0x7f0a070b;
		public static int um_interstitial_tv_content = 0x7f0a070a;
		public static int um_interstitial_bottom = 0x7f0a0703;
		public static int um_interstitial_iv_close = 0x7f0a0707;
		public static int um_interstitial_content = 0x7f0a0705;
		public static int um_interstitial_iv_logo = 0x7f0a0708;
		public static int um_interstitial_btn_detail = 0x7f0a0704;

		public static int umeng_fi_img = 0x7f0a070d;
		public static int umeng_fi_close = 0x7f0a070c;
		public static int umeng_fi_mark = 0x7f0a070e;
		public static int upush_notification_banner = 0x7f0a0714;
		public static int upush_notification_title = 0x7f0a071b;
		public static int upush_notification_content = 0x7f0a0715;
		public static int upush_notification_content_layout = 0x7f0a0716;
		public static int upush_notification_large_iv = 0x7f0a0718;
		public static int upush_notification_small_icon = 0x7f0a071a;
		public static int upush_notification_app_name = 0x7f0a0713;
		public static int upush_notification_date = 0x7f0a0717;
		public static int upush_notification_top_layout = 0x7f0a071c;
		public static int upush_notification_shade_iv = 0x7f0a0719;

	}

	public static final class string {
		private string() {
		}

		public static int umeng_p_btn_detail = 2131887600;
	}

	public static final class color {
		private color() {
		}

		public static int upush_notification_content_color = 0x7f0607c5;
		public static int upush_notification_title_color = 0x7f0607c6;

	}

	public static final class drawable {
		private drawable() {
		}

		public static int umeng_p_btn_blue = 2131231330;
		public static int umeng_p_fb_mark = 2131231332;
		public static int umeng_p_fb_close = 2131231331;
		public static int umeng_p_fi_mark = 2131231334;
		public static int umeng_p_fi_close = 2131231333;
		public static int umeng_p_interstitial_mark = 2131231335;
		public static int umeng_p_sound_off = 2131231336;
		public static int umeng_p_sound_on = 2131231337;

	}

	public static final class layout {
		private layout() {
		}

		public static int umeng_p_fi_layout = 2131558734;
		public static int umeng_p_interstitial_btm_layout = 2131558735;
		public static int umeng_p_interstitial_layout = 2131558736;
		public static int upush_notification_banner_layout = 0x7f0d0151;
		public static int upush_notification_shade_layout = 0x7f0d0152;
	}

}
