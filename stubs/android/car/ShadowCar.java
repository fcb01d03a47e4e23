/*
 * Stand-in for the head unit's car service (android.car.Car). Robolectric's android-all carries
 * the car library, but no car service answers it, so this shadow takes the calls the app makes.
 * Registered in src/test/resources/robolectric.properties; on the test class path only.
 */
package android.car;

import android.car.hardware.property.CarPropertyManager;
import android.car.hardware.property.ICarProperty;
import android.content.Context;
import android.os.Handler;
import com.android.car.internal.ICarBase;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(Car.class)
public class ShadowCar {
    @RealObject private Car realCar;

    @Implementation
    protected static Car createCar(Context context) {
        // Gives a Car with a null ICar and no car service behind it, unlike the real createCar;
        // disconnect below likewise does nothing.
        return Shadow.newInstance(Car.class, new Class<?>[] {Context.class, ICar.class, Handler.class},
                new Object[] {context, null, null});
    }

    @Implementation
    protected Object getCarManager(String serviceName) {
        if (!Car.PROPERTY_SERVICE.equals(serviceName)) return null;
        return Shadow.newInstance(CarPropertyManager.class,
                new Class<?>[] {ICarBase.class, ICarProperty.class}, new Object[] {realCar, null});
    }

    @Implementation
    protected void disconnect() {
    }
}
