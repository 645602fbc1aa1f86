/*
 * Declares a final BaseScreen subtype that adds no members of its own.
 */
package app.view;

import app.base.BaseScreen;

public final class EmptyScreen extends BaseScreen {
}
