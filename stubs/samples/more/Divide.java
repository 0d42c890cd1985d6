import java.util.Scanner;

/*
[[BEGIN TEST CASES]]
Input: <<6 3>>
Output: <<2>>
--
Input: <<1 0>>
Throws: java.lang.ArithmeticException
[[END TEST CASES]]
*/
public class Divide {
    public static void main(String[] args) {
        Scanner in = new Scanner(System.in);
        System.out.println(in.nextInt() / in.nextInt());
    }
}
