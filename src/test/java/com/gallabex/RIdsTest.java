/*
 * Walks every nested class of R except styleable and, for each static int field, asks the packaged
 * resources for the id under the same name and type. A match must equal the field's value. With no
 * match, the value must name no resource: getResourceName then throws NotFoundException and the
 * catch ends that case, while a name that is found lets fail raise an AssertionError the catch
 * does not take. The final check stops the test passing with nothing compared.
 */
package com.gallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Resources;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every int in the hand-written R must be the id aapt gave that name, or name nothing at all. */
@RunWith(RobolectricTestRunner.class)
public class RIdsTest {
    @Test
    public void handWrittenRMatchesPackagedTable() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            // styleable holds attribute index constants and int arrays rather than resource ids.
            if (type.getSimpleName().equals("styleable")) continue;
            for (Field f : type.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
                int want = f.getInt(null);
                // getIdentifier answers 0 when no resource of that type has that name.
                int got = res.getIdentifier(f.getName(), type.getSimpleName(), "com.gallabex");
                if (got != 0) {
                    assertEquals("R." + type.getSimpleName() + "." + f.getName(), want, got);
                    checked++;
                } else {
                    try {
                        fail("R." + type.getSimpleName() + "." + f.getName() + " has no resource, yet its id names "
                                + res.getResourceName(want));
                    } catch (Resources.NotFoundException expected) {
                        // id left free, as it should be
                    }
                }
            }
        }
        assertTrue(checked > 0); // R fields that have a resource
    }
}
