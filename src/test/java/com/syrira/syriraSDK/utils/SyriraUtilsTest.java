package com.syrira.syriraSDK.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SyriraUtilsTest {

    @Test
    public void excludesExactNamesAndPrefixOrSuffixPatterns() {
        ArrayList<String> excluded = new ArrayList<>(Arrays.asList("LEVEL_*", "*_BONUS", "OPEN", "*SHOP.*"));
        for (String name : new String[]{"LEVEL_UP", "LEVEL_", "DAILY_BONUS", "OPEN", "MY_SHOP.X_OPEN"}) {
            assertTrue(name, SyriraUtils.checkEqualsExcluded(name, excluded));
        }
        for (String name : new String[]{"PURCHASE", "MY_LEVEL_UP", "BONUS_DAILY", "OPENED", "SHOP_X"}) {
            assertFalse(name, SyriraUtils.checkEqualsExcluded(name, excluded));
        }
        assertTrue(SyriraUtils.checkEqualsExcluded("ANYTHING", new ArrayList<>(Arrays.asList("*"))));
        assertFalse(SyriraUtils.checkEqualsExcluded("OPEN", new ArrayList<>()));
        assertFalse(SyriraUtils.checkEqualsExcluded("OPEN", null));
    }
}
