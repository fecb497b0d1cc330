// Stand-in for the generated class of hidden keys. It holds this project's own keys, not the hidden
// ones: every getter takes one string argument, as the generated one does, and ignores it.
package openvpn.security.traffic;

/**
 * Sixteen getters return the fixed strings "local-key-01" to "local-key-16". ApiServer joins these
 * values into its auth token and its AES keys and IVs, so editing one changes what it sends.
 */
public class Secrets {
    public String get0907a9e8d3d05cafbb0ed6e92b26a932(String argument) {
        return "local-key-01";
    }

    public String get0cd0ec5955f325c7587f7bda4554bcd6(String argument) {
        return "local-key-02";
    }

    public String get16498eb79686a2dc2c552b15c2c1f7a0(String argument) {
        return "local-key-03";
    }

    public String get294ef20e05970de0c3cecab7e7456f65(String argument) {
        return "local-key-04";
    }

    public String get4b01a51dee9e3a205824aea188bb4a02(String argument) {
        return "local-key-05";
    }

    public String get4c0a51c7cda8932593d21e274efd1dff(String argument) {
        return "local-key-06";
    }

    public String get5c61c34891ec5879f6d658a16cf14e99(String argument) {
        return "local-key-07";
    }

    public String get6bc7738a0c8132416105ddef25ae2a62(String argument) {
        return "local-key-08";
    }

    public String get6cf9409a3d91e55057d28a9114b6747a(String argument) {
        return "local-key-09";
    }

    public String get92a03cf1fe62000e7ec664610003135c(String argument) {
        return "local-key-10";
    }

    public String getb65b9f0ca59ce4652474c1aa7e0f15ba(String argument) {
        return "local-key-11";
    }

    public String getc5c3b6f1606c45e7462a4fb4babec5f1(String argument) {
        return "local-key-12";
    }

    public String getf592b0b72720d22def62f7f174831e74(String argument) {
        return "local-key-13";
    }

    public String getfb39e04e45558c0481b428be4277f04c(String argument) {
        return "local-key-14";
    }

    public String getfc96fdf7c6c6fa130dfdbc406b26e68a(String argument) {
        return "local-key-15";
    }

    public String getfe85113606297a309881305f512359e7(String argument) {
        return "local-key-16";
    }
}
