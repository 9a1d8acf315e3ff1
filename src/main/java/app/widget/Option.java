package app.widget;

/**
 * A choice of a dialog panel.
 */
public class Option {
}
