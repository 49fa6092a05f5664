package com.priderel.app.common.base;

import android.app.Activity;

/**
 * 抽象Activity；子类自行向 Application 登记。
 */
public abstract class AbstractActivity extends Activity {
}
