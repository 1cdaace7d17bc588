/*
 * Fits a straight line y = k*x + m to paired samples by ordinary least squares, using long sums
 * and float arithmetic; IncrementalCopy passes upload sizes in bytes as x and upload times in ms
 * as y.
 */
package com.sylalia.mydiskbackup;

import java.util.Vector;

/**
 * y = kx + m
 * 
 * k = (summa(y) - n*m)/summa(x)
 *
 * n: antal punkter
 * summa(y) = n*m+k*summa(x)
 */
public class LeastSquare {

	public LeastSquare() {
	}

	public static float getK (Vector<Long> x, Vector<Long> y){
		return (sum(y) - x.size()*getM(x,y))
			/ sum(x);
	}

	/**
	 * Solves the two normal equations for m by removing k; e.g. points (1,3),(2,5) give n=2,
	 * sum(x)=3, squareSum=5, sum(y)=8, multipleSum=13, so m=(8/3-13/5)/(2/3-3/5)=1 and getK gives
	 * (8-2*1)/3=2.
	 */
	public static float getM (Vector<Long> x, Vector<Long> y){

		float A = sum(x);
		float C = squareSum(x);
		return (sum(y)/A - multipleSum(x,y)/C) /
			(x.size()/A - A/C);
	}

	public static long squareSum(Vector<Long> x){

		long returnValue = 0;
		for (int i=0; i<x.size(); i++){
			returnValue += (x.get(i)*x.get(i));
		}
		return returnValue;
	}

	public static long multipleSum(Vector<Long> x, Vector<Long> y){

		long returnValue = 0;

		for (int i=0; i<x.size(); i++){
			returnValue += x.get(i)*y.get(i);
		}
		return returnValue;
	}

	public static long sum(Vector<Long> x){

		long returnValue = 0;

		for (int i=0; i<x.size(); i++){
			returnValue += x.get(i);
		}
		return returnValue;
	}

	public static void main( String[] args ) {

		int k = 70;
		int m = 100;

		Vector<Long> x = new Vector<Long>();
		Vector<Long> y = new Vector<Long>();

		for (int i=0; i<10000; i++){
			x.add(new Long(i));
			y.add(new Long(x.get(i)*k + m -5 + Math.round(Math.random()*10)));
		}

		long t1 = System.currentTimeMillis();
		float fitK = getK(x,y);
		float fitM = getM(x,y);

		System.out.println("time: " + (System.currentTimeMillis() - t1) + " ms.");
		System.out.println("k = " + fitK);
		System.out.println("m = " + fitM);
	}

}
