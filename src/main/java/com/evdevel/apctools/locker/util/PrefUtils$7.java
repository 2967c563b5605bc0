/*
 * Keeps the full generic type ArrayList<String> so Gson can deserialize into it.
 */
package com.evdevel.apctools.locker.util;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

final class PrefUtils$7 extends TypeToken<ArrayList<String>> {}
