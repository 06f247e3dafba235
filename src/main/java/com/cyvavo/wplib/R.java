package com.cyvavo.wplib;

public final class R {
    public static final class attr {
        public static final int buttonBarButtonStyle=0x7f010001;
        public static final int buttonBarStyle=0x7f010000;
    }
    public static final class color {
        public static final int black_overlay=0x7f040000;
    }
    public static final class dimen {
        /** Default screen margins, per the Android Design guidelines. */
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int ic_action_refresh=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class id {
        public static final int action_settings=0x7f090004;
        public static final int ic_action_refresh=0x7f090002;
        public static final int othersContainer=0x7f090001;
        public static final int videoView1=0x7f090003;
        public static final int webViewCustom=0x7f090000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_open_frame=0x7f030001;
        public static final int menu=0x7f030002;
        public static final int open_video=0x7f030003;
    }
    public static final class menu {
        public static final int main=0x7f080000;
        public static final int open_frame=0x7f080001;
    }
    public static final class string {
        public static final int action_settings=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int dummy_button=0x7f060004;
        public static final int dummy_content=0x7f060005;
        public static final int reload=0x7f060006;
        public static final int title_activity_open_frame=0x7f060002;
        public static final int title_activity_open_video=0x7f060003;
    }
    public static final class style {
        /** Base application theme for API 4 and higher devices. This theme applies to
             all activities by default, but may be overriden by themes that apply to
             only a few activities.
        
         <p>For API 11 and higher devices, AppBaseTheme gets replaced by a theme that
         inherits from theme.holo. See res/values-vXX/styles.xml for this alternate
         definition of AppBaseTheme.
        
    </p> */
        public static final int AppBaseTheme=0x7f070000;
        /** This is the minimum theme that will be applied to all activities.
         <p>This theme will be overriden for API 11 and higher devices by the default
         customizations of theme.holo.
    </p> */
        public static final int AppTheme=0x7f070001;
        public static final int FullscreenTheme=0x7f070002;
        /** This style will be used for the "full screen" button bar style, with equal
         vertical-sized buttons.
    */
        public static final int ButtonBar=0x7f070003;
        public static final int ButtonBarButton=0x7f070004;
        public static final int FullscreenActionBarStyle=0x7f070005;
    }
    public static final class styleable {
        /** The following attributes are used to style the button bar container in
             layout/fullscreen.xml for different Android versions.
        
         <p>On API 11 (HoneyComb) and above, the button bar appears as part of the
         action bar; on older platforms, the button bar is docked at the bottom of
         the screen.</p>
        
    */
        public static final int[] ButtonBarContainerTheme={
            0x7f010000, 0x7f010001
        };
        /**  A style to apply to the button bar (or, with devices above API size
         HONEYCOMB, the action bar container). 
          */
        public static final int ButtonBarContainerTheme_buttonBarButtonStyle=1;
        /**  A style to apply to the button bar (or, with devices above API size
         HONEYCOMB, the action bar container). 
          */
        public static final int ButtonBarContainerTheme_buttonBarStyle=0;
    }
}
