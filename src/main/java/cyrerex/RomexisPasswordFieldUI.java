/*
 * Installs the basic password field UI unchanged under this look and feel's class name.
 */
package cyrerex;

import javax.swing.plaf.basic.BasicPasswordFieldUI;

public class RomexisPasswordFieldUI extends BasicPasswordFieldUI
{
}
