import java.util.Scanner;

/*
[[BEGIN TEST CASES]]
Interaction: <<Name? {{Bo}}
Hi Bo>>
[[END TEST CASES]]
*/
public class Greet {
    public static void main(String[] args) {
        System.out.print("Name? ");
        System.out.println("Hi " + new Scanner(System.in).nextLine());
    }
}
