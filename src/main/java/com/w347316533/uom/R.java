package com.w347316533.uom;

/** Automatic generated class. */
public final class R {

	private R(){
		
	}
	
	/**Drawable resource type. */
	public static final class drawable{
		private drawable() {
		}
		public static int icon = 2131165398;
		public static int splash = 2131165441;
		public static int splash_for_android11 = 2131165442;
	}
	
	/**String resource type.*/
	public static final class string{
		private string(){
			
		}
		public static int app_name = 2131623964;
	}
	
	/**Style resource type.*/
	public static final class style{
		private style(){
			
		}
		public static int DCloudActivityTheme = 2131689637;
		public static int DCloudActivityWithSPlashTheme = 2131689638;
		public static int DCloudSplashTheme = 2131689639;
		public static int DCloudTranslucentTheme = 2131689642;
	}
	
}
