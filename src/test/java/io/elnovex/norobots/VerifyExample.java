package io.elnovex.norobots;

/**
 * Verifies each token given on the command line and prints the answer:
 * ENDPOINT SECRET TOKEN...
 */
public class VerifyExample {

    public static void main(String[] args) throws Exception {
        try (ReCaptchaApi api = new CustomApi(args[1], args[0])) {
            for (int i = 2; i < args.length; i++) {
                try {
                    ReCaptchaResponse response = api.verify(args[i]);
                    System.out.println(args[i] + ": success=" + response.isSuccess()
                            + " error-codes=" + response.getErrorCodes());
                } catch (ReCaptchaException ex) {
                    System.out.println(args[i] + ": " + ex.getMessage());
                }
            }
        }
    }
}
