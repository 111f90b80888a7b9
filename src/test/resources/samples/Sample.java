// Source of sample.dex (javac --release 8, then D8): see README.
public class Sample {
    static boolean flag;
    int count;

    /**
     * Negates first, so -3 also gives 30; values outside 1 to 4 give -1.
     */
    static int $sw(int x) {
        if (x < 0) x = -x;
        switch (x) { case 1: return 10; case 2: return 20; case 3: return 30; case 4: return 45; default: return -1; }
    }

    /**
     * For i from 1 to 3, c goes 1*3-1 = 2, then 2*4-2 = 6, then 6*5-3 = 27, and is negated if flag
     * is set.
     */
    static int calc() {
        int c = 1;
        for (int i = 1; i < 4; i++) { int d = c * (i + 2); c = d - i; }
        if (flag) c = -c;
        return c;
    }

    static int sum(int a, int b, int c, int d, int e, int f) { return a + b + c + d + e + f; }

    /**
     * Sets the static flag as a side effect, so the sign of a later calc() depends on the last n
     * passed here.
     */
    Object use(Object[] arr, int n) {
        flag = n > 2;
        count = n;
        String s = "hello";
        return sum(n, n, n, n, n, s.length()) > 0 ? arr[n] : new StringBuilder(s);
    }
}
