package cn.galvevio.youxi.animation;

public interface TypeEvaluator {
	/**
	 * Untyped, so implementations must cast the start and end values themselves.
	 */
	Object evaluate(float fraction, Object startValue, Object endValue);
}
