/*
 * Holds named int constants, each value distinct and rising in the order the names sort; the class
 * is abstract with no other members, so it cannot be instantiated itself.
 */
package app.resource;

public abstract class ViewIds {
    /**
     * Being compile-time constants, these values are inlined wherever they are read, so a change
     * here takes effect only after the reading code is recompiled.
     */
    public static final int action_container = 2131165255;
    public static final int action_divider = 2131165257;
    public static final int action_image = 2131165258;
    public static final int action_text = 2131165264;
    public static final int actions = 2131165265;
    public static final int async = 2131165275;
    public static final int blocking = 2131165283;
    public static final int chronometer = 2131165295;
    public static final int forever = 2131165333;
    public static final int icon = 2131165343;
    public static final int icon_group = 2131165344;
    public static final int info = 2131165349;
    public static final int italic = 2131165351;
    public static final int line1 = 2131165361;
    /**
     * line3 takes the value directly after line1; no line2 constant sits between them.
     */
    public static final int line3 = 2131165362;
    public static final int normal = 2131165483;
    public static final int notification_background = 2131165484;
    public static final int notification_main_column = 2131165485;
    public static final int notification_main_column_container = 2131165486;
    public static final int right_icon = 2131165504;
    public static final int right_side = 2131165505;
    public static final int tag_transition_group = 2131165547;
    public static final int tag_unhandled_key_event_manager = 2131165548;
    public static final int tag_unhandled_key_listeners = 2131165549;
    public static final int text = 2131165550;
    public static final int text2 = 2131165551;
    public static final int time = 2131165554;
    public static final int title = 2131165555;
}
