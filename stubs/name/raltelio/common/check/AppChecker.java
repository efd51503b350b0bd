// Stand-in for the store licence/purchase check library: the app-store check.
package name.raltelio.common.check;

import name.raltelio.common.Checker;

public abstract class AppChecker extends Checker {
}
