/*
 * Stand-in for the head unit's car service property manager (CarPropertyManager). It refuses
 * callers without CONTROL_CAR_VENDOR_EXTENSION, as the car service does, and keeps each value
 * set per property id and area in VALUES, where the start and the tests read it.
 * Registered in src/test/resources/robolectric.properties; on the test class path only.
 */
package android.car.hardware.property;

import android.content.pm.PackageManager;
import com.android.car.internal.ICarBase;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CarPropertyManager.class)
public class ShadowCarPropertyManager {
    public static final String PERMISSION = "android.car.permission.CONTROL_CAR_VENDOR_EXTENSION";

    /** Values set, by [propId, areaId]. */
    public static final Map<List<Integer>, Object> VALUES = new ConcurrentHashMap<>();

    private ICarBase car;

    @Implementation
    protected void __constructor__(ICarBase car, ICarProperty service) {
        this.car = car;
    }

    @Implementation
    protected <E> void setProperty(Class<E> clazz, int propId, int areaId, E val) {
        if (car.getContext().checkCallingOrSelfPermission(PERMISSION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("requires " + PERMISSION);
        }
        // Keeps the value in VALUES only, where the real manager passes it to the car service.
        VALUES.put(Arrays.asList(propId, areaId), clazz.cast(val));
    }
}
