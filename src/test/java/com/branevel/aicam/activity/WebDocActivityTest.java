/*
 * Launches WebDocActivity with a type extra and gathers every text in its window: the agreement
 * type shows the user agreement title, and a null type falls back to the privacy policy.
 */
package com.branevel.aicam.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.branevel.aicam.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebDocActivityTest {

    private String shown(String type) {
        Intent i = new Intent().putExtra(WebDocActivity.EXTRA_TYPE, type);
        Activity a = Robolectric.buildActivity(WebDocActivity.class, i).setup().get();
        return Views.texts(a.getWindow().getDecorView());
    }

    @Test
    public void showsTheAgreementOrElseThePrivacyPolicy() {
        assertTrue(shown(WebDocActivity.TYPE_AGREEMENT).contains("万能AI相机 用户协议"));
        assertTrue(shown(null).contains("万能AI相机 隐私政策"));
    }
}
