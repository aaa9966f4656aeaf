package app.view;

/**
 * Base of app.compat.CompatHtmlView. Nothing calls any member of either class, so it holds none.
 */
public class BaseHtmlView {
}
