import java.util.Scanner;

/*
[[BEGIN TEST CASES]]
Input: <<3 4>>
Output: <<7>>
--
Input: <<1 2
10>>
Output: <<13>>
[[END TEST CASES]]
*/
public class Sum {
    public static void main(String[] args) {
        Scanner in = new Scanner(System.in);
        int sum = 0;
        while (in.hasNextInt()) {
            sum += in.nextInt();
        }
        System.out.println(sum);
    }
}
