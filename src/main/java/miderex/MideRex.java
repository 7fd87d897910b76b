package miderex;

/**
 * No fields; main ignores its arguments and returns at once.
 */
public class MideRex {

    public MideRex() {

    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
    }
    
}
