package com.torrobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.utility.StorageUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.AdServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.freshProcess();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void initSyncsEverythingAndAdsBecomeReady() throws Exception {
        I2WAPI.getInstance().init(mActivity);
        final I2WAPIImpl impl = I2WAPIImpl.getInstance(mActivity);

        final ADProfile[] ready = new ADProfile[1];
        SdkTestSupport.waitFor("a READY splash ad", 20000,
                () -> (ready[0] = impl.getDispatcher().requestADProfile("MULTI_OFFER_1", 0)) != null);

        String meta = StorageUtility.getMetadataFolder();
        assertTrue(new File(meta + DataManager.METADATA_SERVING_CFG).isFile());
        assertTrue(new File(meta + DataManager.METADATA_PH_CFG).isFile());
        assertTrue(new File(meta + DataManager.METADATA_ADLIST).isFile());
        assertTrue(new File(StorageUtility.getAssetsFolder() + "btn_close_nm.png").isFile());

        ADProfile p = ready[0];
        assertEquals(ADProfile.Status.READY, p.getStatus());
        ADProfile.ImageAsset image = (ADProfile.ImageAsset) p.getAssets(ADProfile.AssetKey.IMAGE1);
        File creative = new File(StorageUtility.getCreativeFolder() + image.getFileName());
        assertEquals(image.getSize(), creative.length());
        assertEquals(1, AdServiceStandIn.adListRequests.size());
        assertEquals("/adlist/fenvinix-rightbrain/1", AdServiceStandIn.adListRequests.get(0));
    }

    @Test
    public void initWithTheServerDownCompletesWithNothingReady() throws Exception {
        AdServiceStandIn.up = false;
        I2WAPI.getInstance().init(mActivity);
        I2WAPIImpl impl = I2WAPIImpl.getInstance(mActivity);
        Thread.sleep(1500);
        SdkTestSupport.waitFor("the scheduler to settle", 2000, () -> true);

        assertNull(impl.getDispatcher().requestADProfile("MULTI_OFFER_1", 0));
        assertTrue(impl.getSplashProfiles() == null);
        assertNotNull(impl.getDispatcher());
    }
}
