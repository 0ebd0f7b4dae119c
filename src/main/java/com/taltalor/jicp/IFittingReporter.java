/*
 * Callback for a fit's progress and final result, with iteration count, mean squared error and
 * transform.
 */
package com.taltalor.jicp;

import javax.vecmath.Matrix4d;

public interface IFittingReporter {
	void reportIntermediateResult(int iterations, double mse, Matrix4d result);
	void reportFinalResult(int iterations, double mse, Matrix4d result);
}
