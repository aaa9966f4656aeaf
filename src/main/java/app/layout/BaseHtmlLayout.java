package app.layout;

/**
 * Base of app.compat.CompatHtmlLayout. Nothing calls any member of either class, so it holds none.
 */
public class BaseHtmlLayout {
}
