/*
 * Stand-in for the command framework's helper that gives commands what their process offers;
 * here the AdminClient through which an admin client process reaches the server.
 */
package com.ibm.websphere.management.cmdframework.provider;

import com.ibm.websphere.management.AdminClient;

public class CommandProviderHelper {
    private AdminClient adminClient;

    public CommandProviderHelper(AdminClient adminClient) {
        this.adminClient = adminClient;
    }

    public AdminClient getAdminClient() {
        return adminClient;
    }
}
