/*
 * Stand-in for the command framework's callback that hears the notifications of a command run
 * asynchronously.
 */
package com.ibm.websphere.management.cmdframework.provider;

public interface CmdNotificationHandler {
    void handleCmdNotification(CommandNotification notification);
}
