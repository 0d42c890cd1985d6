/*
[[BEGIN TEST CASES]]
Compiler error: require
[[END TEST CASES]]
*/
public class Broken {
    public static void main(String[] args) {
        int x = "not a number";
    }
}
