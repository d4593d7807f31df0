/*
 * Static battlefield math using Robocode's convention of angles clockwise from north; the field
 * size defaults to 1000 until the tracker's run sets the real size.
 */
package app.targeting;

final class Geometry {
	static double fieldWidth = 1000;
	static double fieldHeight = 1000;

	static double bulletSpeed(double power) {
		// Power 3 gives 11, power 0.1 gives 19.7.
		return 20.0 - 3.0 * power;
	}

	static double bulletDamage(double power) {
		// Power 1 gives 4, power 3 gives 12 + 4 = 16.
		return 4.0 * power + Math.max(0, 2.0 * (power - 1.0));
	}

	static double clamp(double min, double value, double max) {
		return Math.max(min, Math.min(value, max));
	}

	static double angleTo(double fromX, double fromY, double toX, double toY) {
		return Math.atan2(toX - fromX, toY - fromY);
	}

	static double distance(double x1, double y1, double x2, double y2) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		return Math.sqrt(dx * dx + dy * dy);
	}

	static double distanceSquared(double x1, double y1, double x2, double y2) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		return dx * dx + dy * dy;
	}

	static double normalizeAngle(double angle) {
		// Result lies in (-π, π]; e.g. 3π/2 becomes -π/2.
		double normalized = angle % (2 * Math.PI);
		if (normalized > Math.PI) {
			normalized -= 2 * Math.PI;
		} else if (normalized <= -Math.PI) {
			normalized += 2 * Math.PI;
		}
		return normalized;
	}

	static boolean isInsideField(double x, double y, double margin) {
		return x >= margin && y >= margin && x <= fieldWidth - margin
				&& y <= fieldHeight - margin;
	}

	// 18 is half a robot's width
	static double distanceToWall(double x, double y, double angle) {
		double sin = Math.sin(angle);
		double cos = Math.cos(angle);
		// Distance along the heading until x or y reaches the band 18 inside the wall; an axis the
		// heading barely moves along is ignored. From (500, 500) heading north: 982 - 500 = 482.
		return Math.max(0.0, Math.min(
				sin > 1e-9 ? (fieldWidth - 18.0 - x) / sin
						: sin < -1e-9 ? (18.0 - x) / sin
								: Double.POSITIVE_INFINITY,
				cos > 1e-9 ? (fieldHeight - 18.0 - y) / cos
						: cos < -1e-9 ? (18.0 - y) / cos
								: Double.POSITIVE_INFINITY));
	}

	static double wallDistance(double x, double y) {
		// Negative when the point is within 18 of a wall.
		return Math.min(Math.min(x, fieldWidth - x), Math.min(y, fieldHeight - y)) - 18.0;
	}
}
