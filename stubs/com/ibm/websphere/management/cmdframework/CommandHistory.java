/*
 * Stand-in for the command framework's record of the command data of the commands run.
 */
package com.ibm.websphere.management.cmdframework;

import java.util.ArrayList;

public class CommandHistory extends ArrayList {
}
