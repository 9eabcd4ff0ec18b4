/*
 * Checks that MapUtil.deepToMap flattens an object's instance fields into one map. Nested objects
 * give dotted keys such as size.width, keys keep declaration order, static fields are left out,
 * and enum and null values stay as they are.
 */
package com.belribex.flutter_bugly;

import com.belribex.flutter_bugly.utils.MapUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class MapUtilTest {
    static class Size {
        int width = 4;
        Integer height = 3;
    }

    static class Photo {
        static String ignored = "static";
        String name = "a.jpg";
        Size size = new Size();
        Thread.State state = Thread.State.NEW;
        Object none = null;
    }

    @Test
    public void flattensNestedFieldsInDeclarationOrder() {
        Map<String, Object> map = MapUtil.deepToMap(new Photo());
        assertEquals(Arrays.asList("name", "size.width", "size.height", "state", "none"), new ArrayList<>(map.keySet()));
        assertEquals(4, map.get("size.width"));
        assertEquals(Thread.State.NEW, map.get("state"));
    }
}
