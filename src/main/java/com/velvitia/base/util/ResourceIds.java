/*
 * Int resource identifiers, grouped into nested final classes by resource kind. Every class here
 * has a private constructor, so none of them can be instantiated. The shown UI code passes ViewRes
 * values to findViewById and LayoutRes values to LayoutInflater.inflate and setContentView. Each
 * of these is a static final int with a constant initializer, so the compiler copies the value
 * into every class that uses it. After changing a value here, those callers must be recompiled to
 * see it.
 */
package com.velvitia.base.util;

@SuppressWarnings("unused")
public final class ResourceIds {

    /**
     * Blocks instantiation of the outer holder; super() only runs Object's constructor.
     */
    private ResourceIds() {
		super();
    }

    /**
     * Attribute identifiers; like every nested holder here, it only carries constants.
     */
    public static final class AttrRes {

        public static final int attr_7f01000f = 2130771983;
        public static final int attr_7f010010 = 2130771984;
        public static final int attr_7f010011 = 2130771985;
        public static final int attr_7f010012 = 2130771986;
        public static final int attr_7f010013 = 2130771987;
        public static final int attr_7f010014 = 2130771988;
        public static final int attr_7f010015 = 2130771989;
        public static final int attr_7f010016 = 2130771990;
        public static final int attr_7f010017 = 2130771991;
        public static final int attr_7f010018 = 2130771992;
        public static final int attr_7f01001a = 2130771994;
        public static final int attr_7f01001b = 2130771995;
        public static final int attr_7f01001c = 2130771996;
        public static final int attr_7f01001d = 2130771997;

        private AttrRes() {
        }
    }

    /**
     * Identifiers kept apart from ViewRes; the views looked up by the shown code all come from
     * ViewRes.
     */
    public static final class IdRes {

        public static final int id_7f0801f4 = 2131231220;
        public static final int id_7f08021a = 2131231258;
        public static final int id_7f08022d = 2131231277;
        public static final int id_7f08022e = 2131231278;
        public static final int id_7f08022f = 2131231279;
        public static final int id_7f080232 = 2131231282;
        public static final int id_7f080233 = 2131231283;
        public static final int id_7f080239 = 2131231289;
        public static final int id_7f08023a = 2131231290;
        public static final int id_7f08023b = 2131231291;
        public static final int id_7f080270 = 2131231344;
        public static final int id_7f080271 = 2131231345;
        public static final int id_7f080272 = 2131231346;
        public static final int id_7f08009a = 2131230874;
        public static final int id_7f08009f = 2131230879;
        public static final int id_7f0800a0 = 2131230880;
        public static final int id_7f0800a5 = 2131230885;
        public static final int id_7f0800a6 = 2131230886;
        public static final int id_7f0800c7 = 2131230919;
        public static final int id_7f0800c8 = 2131230920;
        public static final int id_7f0800c9 = 2131230921;
        public static final int id_7f0800ca = 2131230922;
        public static final int id_7f0800cb = 2131230923;
        public static final int id_7f0800ce = 2131230926;
        public static final int id_7f0800d2 = 2131230930;
        public static final int id_7f0800f6 = 2131230966;
        public static final int id_7f080110 = 2131230992;
        public static final int id_7f0801a9 = 2131231145;
        public static final int id_7f0801aa = 2131231146;
        public static final int id_7f0801ab = 2131231147;
        public static final int id_7f0801ac = 2131231148;
        public static final int id_7f0801ad = 2131231149;
        public static final int id_7f0801ae = 2131231150;
        public static final int id_7f0801af = 2131231151;
        public static final int id_7f0801b3 = 2131231155;
        public static final int id_7f0801bd = 2131231165;
        public static final int id_7f0801da = 2131231194;
        public static final int id_7f0801db = 2131231195;
        public static final int id_7f0801dc = 2131231196;

        private IdRes() {
        }
    }

    /**
     * View identifiers for findViewById. A value that names no view in the inflated layout makes
     * findViewById return null, and the chained call then throws NullPointerException.
     */
    public static final class ViewRes {

        public static final int view_7f0900d3 = 2131296467;
        public static final int view_7f0900d4 = 2131296468;
        public static final int view_7f0900d5 = 2131296469;
        /**
         * Looked up by TextViewerActivity.loadText after textViewerLayout is set as the content
         * view, and cast to TextView, so it must name a TextView in that layout.
         */
        public static final int textViewerText = 2131296653;
        public static final int view_7f0901a0 = 2131296672;
        /**
         * Gets the caller's listener, or the dismiss-only default, in MODE_ONE_BUTTON.
         */
        public static final int okButton = 2131296689;
        /**
         * Always bound to dismiss in MODE_TWO_BUTTONS.
         */
        public static final int cancelButton = 2131296690;
        /**
         * Gets the caller's listener, or the dismiss-only default, in MODE_TWO_BUTTONS.
         */
        public static final int confirmButton = 2131296691;
        public static final int view_7f0901b4 = 2131296692;
        /**
         * This row and doubleButtonLayout are both hidden first, then one of them is shown, so
         * both must exist in bannerLayout.
         */
        public static final int singleButtonLayout = 2131296693;
        public static final int doubleButtonLayout = 2131296694;
        /**
         * Both text views are cast to TextView and filled with the banner's message and title.
         */
        public static final int messageView = 2131296695;
        public static final int titleView = 2131296696;
        public static final int view_7f090211 = 2131296785;
        public static final int view_7f090212 = 2131296786;
        public static final int view_7f090330 = 2131297072;
        public static final int view_7f090331 = 2131297073;
        public static final int view_7f090332 = 2131297074;

        private ViewRes() {
        }
    }

    /**
     * Layout identifiers inflated as whole screens or as view contents.
     */
    public static final class LayoutRes {

        public static final int layout_7f0c001c = 2131492892;
        /**
         * Set as the content view in TextViewerActivity.onCreate, before loadText looks up
         * textViewerText in it.
         */
        public static final int textViewerLayout = 2131492895;
        public static final int layout_7f0c0034 = 2131492916;
        public static final int layout_7f0c0047 = 2131492935;
        /**
         * Inflated into OverlayBanner for both button modes, and must hold every view that
         * setupButtons looks up.
         */
        public static final int bannerLayout = 2131492937;
        /**
         * The timed pair is picked by OverlayState.landscape when the banner is built: landscape
         * when true, portrait otherwise.
         */
        public static final int timedPortraitLayout = 2131492994;
        public static final int timedLandscapeLayout = 2131492995;
        public static final int layout_7f0c00d2 = 2131493074;

        private LayoutRes() {
        }
    }

    /**
     * A group of a single constant; like the others, it cannot be instantiated.
     */
    public static final class MiscRes {

        public static final int misc_7f11000b = 2131820555;

        private MiscRes() {
        }
    }

    /**
     * String identifiers in int form, the kind that DialogUtil's int overloads pass to
     * AlertDialog.Builder.setTitle and setMessage.
     */
    public static final class StringRes {

        public static final int string_7f120051 = 2131886161;
        public static final int string_7f120092 = 2131886226;
        public static final int string_7f1200b2 = 2131886258;
        public static final int string_7f1200b3 = 2131886259;
        public static final int string_7f1200c1 = 2131886273;
        public static final int string_7f1200ca = 2131886282;
        public static final int string_7f1200cb = 2131886283;
        public static final int string_7f1200cc = 2131886284;
        public static final int string_7f1200cd = 2131886285;
        public static final int string_7f1200ce = 2131886286;
        public static final int string_7f1200cf = 2131886287;
        public static final int string_7f1200d0 = 2131886288;
        public static final int string_7f1200d1 = 2131886289;
        public static final int string_7f1200d2 = 2131886290;
        public static final int string_7f12010a = 2131886346;
        public static final int string_7f120184 = 2131886468;
        public static final int string_7f1201ae = 2131886510;
        public static final int string_7f1201b8 = 2131886520;
        public static final int string_7f1201c1 = 2131886529;
        public static final int string_7f1201c7 = 2131886535;
        public static final int string_7f1201d2 = 2131886546;
        public static final int string_7f120231 = 2131886641;

        private StringRes() {
        }
    }

    /**
     * Style identifiers; nothing in the shown code reads them.
     */
    public static final class StyleRes {

        public static final int style_7f13000c = 2131951628;
        public static final int style_7f13000e = 2131951630;
        public static final int style_7f1304b0 = 2131952816;
        public static final int style_7f1304b1 = 2131952817;
        public static final int style_7f1304b2 = 2131952818;
        public static final int style_7f1304b5 = 2131952821;
        public static final int style_7f1304b6 = 2131952822;
        public static final int style_7f1304b7 = 2131952823;
        public static final int style_7f1304bc = 2131952828;
        public static final int style_7f1304bd = 2131952829;
        public static final int style_7f1304be = 2131952830;
        public static final int style_7f1304bf = 2131952831;

        private StyleRes() {
        }
    }

}
