/*
 * Keeps the full generic type Map<String, Object> so Gson can deserialize into it.
 */
package com.evdevel.apctools.locker.util;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

final class PrefUtils$4 extends TypeToken<Map<String, Object>> {}
