/*
 * Runs one-time data migrations by comparing the version string stored by DataManager with
 * UPGRADE_VERSION and applying each missing step in order. Any exception, including a stored
 * version that cannot be parsed, is caught and only logged in debug builds, and the stored version
 * is left unchanged.
 */
package com.torrobex.sdk.utility;

import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.manager.DataManager;

public class UpgradeHelper {
    /**
     * To add a migration, raise this value and add a matching case in checkUpgrade.
     */
    private static final int UPGRADE_VERSION = 1;
    private DataManager mDataManager = null;

    public UpgradeHelper(DataManager dataMgr) {
        mDataManager = dataMgr;
    }

    public void checkUpgrade() {
        try {
            int oldUpgradeVersion = Integer.parseInt(mDataManager.getUpgradeVersion());

            if (Config.IDBG) {
                L.w("oldUpgradeVersion[%d]newUpgradeVersion[%d]", oldUpgradeVersion, UPGRADE_VERSION);
            }

            if (oldUpgradeVersion != UPGRADE_VERSION) {
                // Steps run from the one after the stored version up to the current one, so a
                // stored 0 runs only case 1. A stored value above the current one runs no step but
                // is still overwritten.
                for (int n = oldUpgradeVersion + 1; n <= UPGRADE_VERSION; ++n) {
                    switch (n) {
                        case 1:
                            this.onUpgrade_0_1();
                            break;
                    }
                }
                // The new version is written only after every step has finished, so a failed step
                // leaves the old value for the next call.
                mDataManager.setUpgradeVersion(String.valueOf(UPGRADE_VERSION));
            }
        } catch (Exception e) {
            if (Config.IDBG) {
                L.e(e);
            }
        }
    }

    private synchronized void onUpgrade_0_1() {
        if (Config.IDBG) {
            L.d("onUpgrade_0_1");
        }

        // The step to version 1 wipes all metadata and the database, then reinitializes the data
        // manager.
        mDataManager.clearAllMetaDataAndDB();
        mDataManager.reInit();
    }
}
