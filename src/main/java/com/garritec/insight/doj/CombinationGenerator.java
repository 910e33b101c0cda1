package com.garritec.insight.doj;

import java.math.BigInteger;

/**
 * Hands out every combination of r distinct indices out of 0..n-1 once, each as r ascending indices,
 * in lexicographic order.
 */
public class CombinationGenerator {

    private final int n;
    private final int[] indices;
    private final BigInteger total;
    private BigInteger numLeft;

    public CombinationGenerator(int n, int r) {
        this.n = n;
        this.indices = new int[r];
        BigInteger count = BigInteger.ONE;
        // When r > n the factor n - i reaches zero, so total is 0 and hasMore() is false at once.
        for(int i = 0; i < r; i++){
            // count is n choose i here, so the division is exact
            count = count.multiply(BigInteger.valueOf(n - i)).divide(BigInteger.valueOf(i + 1));
        }
        this.total = count;
        this.numLeft = count;
    }

    public BigInteger getTotal() {
        return total;
    }

    public boolean hasMore() {
        return numLeft.signum() > 0;
    }

    public int[] getNext() {
        int r = indices.length;
        // Only the first call finds numLeft equal to total, and it starts from 0..r-1.
        if(numLeft.equals(total)){
            for(int i = 0; i < r; i++){
                indices[i] = i;
            }
        } else {
            int i = r - 1;
            // Find the rightmost index below its highest value n-r+i; with n=5, r=3, {1,3,4}
            // becomes {2,3,4}. Call only while hasMore(), or i runs below 0.
            while(indices[i] == n - r + i){
                i--;
            }
            indices[i]++;
            for(int j = i + 1; j < r; j++){
                indices[j] = indices[i] + j - i;
            }
        }
        numLeft = numLeft.subtract(BigInteger.ONE);
        // A copy, so the caller cannot change the state the next call steps from.
        return indices.clone();
    }
}
