/*
 * Holds fixed integer identifiers as static final constants, each looked up by its field name.
 */
package androidx.fragment;

public abstract class R$id {
    /**
     * Literal static final ints are copied into calling code at compile time.
     */
    public static final int fragment_container_view_tag = 2131165246;
    public static final int special_effects_controller_view_tag = 2131165268;
    public static final int visible_removing_fragment_view_tag = 2131165298;
}
