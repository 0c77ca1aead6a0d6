package view;

/** The type that layout.BaseConstraintLayout implements; no caller uses a member of it. */
public interface LayoutCallbacks {
}
