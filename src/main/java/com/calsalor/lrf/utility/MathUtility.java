/*
 * Fits cubic drop-versus-range curves to measured points and converts between distance and angle
 * units. solvePolynomialMatrix solves an exact cubic through the first four points by inverting a
 * power matrix and only logs the result. solvePolynomial runs a least-squares cubic fit over all
 * points and returns it. Both log the curve's values at ranges 200 to 600, and the conversions are
 * stateless float arithmetic.
 */
package com.calsalor.lrf.utility;

import android.util.Log;

import java.util.List;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.fitting.WeightedObservedPoints;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

public class MathUtility {

    /**
     * Needs at least four points and uses only the first four; repeated x values make the matrix
     * singular, so the inversion throws. Results are logged only, with coefficients ordered
     * constant term first.
     */
    public static void solvePolynomialMatrix(WeightedObservedPoints points) {
        List<WeightedObservedPoint> listPoints = points.toList();

        // build the matrices for polynomial regression
        double[][] doubles = new double[4][];
        // Each row is 1, x, x², x³, so X·c = y gives c0 to c3 of c0 + c1·x + c2·x² + c3·x³.
        doubles[0] = new double[] {1.0, listPoints.get(0).getX(), Math.pow(listPoints.get(0).getX(),  2), Math.pow(listPoints.get(0).getX(),  3)};
        doubles[1] = new double[] {1.0, listPoints.get(1).getX(), Math.pow(listPoints.get(1).getX(),  2), Math.pow(listPoints.get(1).getX(),  3)};
        doubles[2] = new double[] {1.0, listPoints.get(2).getX(), Math.pow(listPoints.get(2).getX(),  2), Math.pow(listPoints.get(2).getX(),  3)};
        doubles[3] = new double[] {1.0, listPoints.get(3).getX(), Math.pow(listPoints.get(3).getX(),  2), Math.pow(listPoints.get(3).getX(),  3)};
        Array2DRowRealMatrix matrixX = new Array2DRowRealMatrix(doubles);

        doubles = new double[][] {{listPoints.get(0).getY()}, {listPoints.get(1).getY()}, {listPoints.get(2).getY()}, {listPoints.get(3).getY()}};
        Array2DRowRealMatrix matrixY = new Array2DRowRealMatrix(doubles);


        // Computes c = X⁻¹·y; e.g. points (0,0), (1,1), (2,8), (3,27) give c = 0, 0, 0, 1.
        RealMatrix inverseMatrix = MatrixUtils.inverse(matrixX);
        RealMatrix resultMatrix = inverseMatrix.multiply(matrixY);

        PolynomialFunction polynomialFunction = new PolynomialFunction(resultMatrix.getColumn(0));

        Log.d("LRF", "======================= Matrix: =========================");
        for(double val : polynomialFunction.getCoefficients())
        {
            Log.d("LRF", "Coefficient: " + val);
        }
        Log.d("LRF", "Drop @ range 200: " + polynomialFunction.value(200));
        Log.d("LRF", "Drop @ range 300: " + polynomialFunction.value(300));
        Log.d("LRF", "Drop @ range 400: " + polynomialFunction.value(400));
        Log.d("LRF", "Drop @ range 500: " + polynomialFunction.value(500));
        Log.d("LRF", "Drop @ range 600: " + polynomialFunction.value(600));
    }

    /**
     * Uses every point and its weight, unlike the matrix version; coefficients are returned
     * constant term first.
     */
    public static PolynomialFunction solvePolynomial(WeightedObservedPoints points) {
        final PolynomialCurveFitter fitter = PolynomialCurveFitter.create(3);
        final PolynomialFunction polynomialFunction = new PolynomialFunction(fitter.fit(points.toList()));
        Log.d("LRF", "======================= Curve Fitter: ======================");
        for(double val : polynomialFunction.getCoefficients())
        {
            Log.d("LRF", "Coefficient: " + val);
        }
        Log.d("LRF", "Drop @ range 200: " + polynomialFunction.value(200));
        Log.d("LRF", "Drop @ range 300: " + polynomialFunction.value(300));
        Log.d("LRF", "Drop @ range 400: " + polynomialFunction.value(400));
        Log.d("LRF", "Drop @ range 500: " + polynomialFunction.value(500));
        Log.d("LRF", "Drop @ range 600: " + polynomialFunction.value(600));

        return polynomialFunction;
    }

    /**
     * Uses 0.9144 m per yard, e.g. 100 m gives about 109.36 yd; a null argument throws
     * NullPointerException on unboxing.
     */
    public static Float metersToYards(Float distanceMeters){
        return distanceMeters / 0.9144f;
    }

    public static Float yardsToMeters(Float distanceYards){
        return distanceYards * 0.9144f;
    }

    /**
     * Uses 2.54 cm per inch, e.g. 10 cm gives about 3.94 in.
     */
    public static Float cmToInch(Float cm){
        return cm / 2.54f;
    }

    /**
     * Returns a primitive float, unlike the neighbouring conversions.
     */
    public static float inchToCm(Float inch){
        return inch * 2.54f;
    }

    /**
     * Uses 3.438 MOA per mil, e.g. 2 mil gives 6.876 MOA.
     */
    public static Float milToMoa(Float mil){
        return mil * 3.438f;
    }

    public static Float moaToMil(Float moa){
        return moa / 3.438f;
    }

    /**
     * The factor is 100 / 1.047, so this inverts moaToInch: 5 in at 500 yd gives about 0.955 MOA.
     * A distance of zero yields Infinity or NaN.
     */
    public static Float inchToMoa(Float inch, Float distanceYards){
        return inch / distanceYards * 95.51098f;
    }

    /**
     * Uses 1.047 in per MOA at 100 yd, scaled linearly with distance; e.g. 2 MOA at 300 yd gives 2
     * × 1.047 × 3 = 6.282 in.
     */
    public static Float moaToInch(Float moa, Float distanceYards){
        return moa * 1.047f * (distanceYards / 100f);
    }
}
