package com.jalraro.holocircularprogressbar;

/**
 * Named positions on the gauge ring. getValue() is the arc angle in degrees, measured clockwise
 * from the right (3 o'clock) as Path.addArc takes it.
 */
public class CircularProgressGaugeAnglePosition {

    public enum CircularProgressGaugeStartAnglePosition {
        top(270), right(0), bottom(90), left(180);

        private final int value;

        CircularProgressGaugeStartAnglePosition(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum CircularProgressGaugeEndAnglePosition {
        top(270), right(0), bottom(90), left(180);

        private final int value;

        CircularProgressGaugeEndAnglePosition(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
