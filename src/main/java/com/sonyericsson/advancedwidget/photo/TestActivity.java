/*
 * Runs the framework's widget test activity for this package unchanged.
 */
package com.sonyericsson.advancedwidget.photo;

import com.sonyericsson.advancedwidget.framework.WidgetTestActivity;

public class TestActivity extends WidgetTestActivity {}
