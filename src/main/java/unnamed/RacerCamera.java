/*
 * Chase camera that keeps the eye behind the car along its reversed heading and raised by height,
 * then pushes the view on. The constructor places the eye 15 units behind and 8 above the car.
 * Each updateCamera call lets the follow distance grow with speed up to distance, and blends the
 * old and new directions when the heading turns. In modes 7 and 8 it lengthens the distance and
 * jitters the eye, then applies and updates the view.
 */
package unnamed;

public final class RacerCamera extends CameraHolder {
    
    private Engine car;
    
    private float distance;
    
    private float height;
    
    private Config previousTarget;
    
    public RacerCamera(Engine car) {
        this.car = car;
        distance = 15.0F;
        height = 8.0F;
        target = VecMath.scale(this.car.heading, -1.0F);
        eye = VecMath.add(this.car.position, VecMath.setLength(target, distance));
        eye.y += height;
        snapToTarget();
        System.out.println("KRacerCamera " + eye.y);
    }
    
    public final void updateCamera() {
        previousTarget = target;
        float dist;
        // Worked example: speed 50 gives 12 + 1.5 = 13.5, which is used while distance is 15.
        // Speed 200 gives 18, so it is capped at distance. Modes 8 and 9 always use distance.
        if ((dist = 12.0F + 0.03F * car.getSpeed()) > distance || KartGame.getInstance().recordSlots.current.mode == 8 || KartGame.getInstance().recordSlots.current.mode == 9) {
            dist = distance;
        }
        target = VecMath.scale(car.heading, -1.0F);
        if (previousTarget.isClose(target)) {
            eye = VecMath.add(car.position, VecMath.setLength(target, dist));
        } else {
            // Blend the previous and the new direction to smooth turns
            Config blend = VecMath.add(previousTarget, target);
            blend.normalize();
            eye = VecMath.add(car.position, VecMath.setLength(blend, dist));
            // The blended direction is kept as target, so the next frame compares against this
            // smoothed direction.
            target = blend;
        }
        // Outside modes 7 and 8, distance shrinks back toward 15 by 0.1 per call. In those modes
        // it grows toward 20 and the eye's x and y are offset by (random(11) - 5) / 10.
        if (KartGame.getInstance().recordSlots.current.mode != 8 && KartGame.getInstance().recordSlots.current.mode != 7) {
            if (distance > 15.0F) {
                distance -= 0.1F;
            }
        } else {
            if (distance < 20.0F) {
                distance += 0.1F;
            }
            eye.x += (random(11) - 5) / 10.0F;
            eye.y += (random(11) - 5) / 10.0F;
        }
        // The height is added after the eye is placed, so the jitter and the blending act only on
        // the horizontal placement plus this fixed lift.
        eye.y += height;
        applyView();
        updateView();
    }
}
