package de.bellero.adept2.util.net;

import de.bellero.adept2.util.types.Pair;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A collection of network related tools.
 * 
 */
public class NetworkTools {
    /**
     * The pattern is anchored and has exactly four groups of one to three digits each, so find()
     * must cover the whole string.
     */
    public static final String IP_V4_ADDRESS_PATTERN = "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$";

    /**
     * Get String representation of given IPv4 address and subnet mask. Returned string looks like
     * <code>xyz.wvt.tsu.qrs/x</code>.
     * 
     * @param ip The IPv4 address.
     * @param subnet The subnet mask bits.
     * @return Returns the IPv4 address as String.
     */
    public static String getIp4AddressString(Inet4Address ip, byte subnet) {
        return getIp4AddressString(ip.getAddress(), subnet);
    }

    /**
     * Get String representation of given IPv4 address and subnet mask. Returned string looks like
     * <code>xyz.wvt.tsu.qrs/x</code>.
     * 
     * @param ip The IPv4 address.
     * @param subnet The subnet mask bits.
     * @return Returns the IPv4 address as String.
     */
    public static String getIp4AddressString(byte[] ip, byte subnet) {
        // Java bytes are signed, so each byte is widened unsigned: byte -64 prints as 192. The
        // array must not be empty, or removing the trailing dot fails.
        StringBuilder ret = new StringBuilder();
        for (int i = 0; ip.length > i; i++) {
            ret.append(Byte.toUnsignedInt(ip[i])).append('.');
        }
        ret.deleteCharAt(ret.length() - 1);
        if (subnet > 0 && 33 > subnet) {
            ret.append('/').append(subnet);
        }
        return ret.toString();
    }

    /**
     * Parses the given IPv4 address string and extracts it bytes and if any, the subnet mask.
     * 
     * @param ip4Address The s tring formatted IPv4 address, potentially with trailing mask.
     * @return Returns the bytes of the parsed IPv4 address and the subnet mask value, with {@code 32} as default for the subnet mask.
     * @throws IllegalArgumentException If the provided address is not a valid IPv4 address.
     */
    public static Pair<byte[], Byte> parseIp4Address(String ip4Address) {
        byte[] ip = new byte[4];
        // Without a suffix the mask is 32, which selects a single address.
        byte mask = 32;
        int index = ip4Address.lastIndexOf('/');
        if (index >= ip4Address.length() - 3) {
            String sMask = ip4Address.substring(index + 1);
            mask = Byte.parseByte(sMask);
            ip4Address = ip4Address.substring(0, index);
        }

        Pattern ipPattern = Pattern.compile(NetworkTools.IP_V4_ADDRESS_PATTERN);
        Matcher m = ipPattern.matcher(ip4Address);
        String group = null;
        if (m.find()) {
            for (int i = 1; 4 >= i; i++) {
                group = m.group(i);
                // The value is parsed as an int and then narrowed, so 192 is stored as byte -64.
                ip[i - 1] = (byte) (Integer.parseInt(group) & 0xFF);
            }
            return new Pair<>(ip, mask);
        } else {
            String msg = String.format("'%s' is not a valid IPv4 address/subnet mask.", ip4Address);
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Parses the given IPv4 address string and extracts it bytes and, if any, the subnet mask. The input may be a verbal host name or a
     * String representation of an IPv4 address.
     * 
     * @param ip4Address The string formatted IPv4 address, potentially with trailing mask.
     * @return Returns the IPv4 address and the subnet mask value, with {@code 32} as default for the subnet mask.
     * @throws UnknownHostException If the provided address is not a valid IPv4 address or host name.
     */
    public static Pair<Inet4Address, Byte> resolveIp4Address(String ip4Address) throws UnknownHostException {
        Inet4Address addr = null;
        byte mask = 32;
        int index = ip4Address.lastIndexOf('/');
        // Unlike parseIp4Address, this also requires at least one character after the '/'.
        if (ip4Address.length() - 3 <= index && ip4Address.length() - 1 > index) {
            String sMask = ip4Address.substring(index + 1);
            mask = Byte.parseByte(sMask);
            ip4Address = ip4Address.substring(0, index);
        }

        Pattern ip = Pattern.compile(NetworkTools.IP_V4_ADDRESS_PATTERN);
        Matcher m = ip.matcher(ip4Address);
        String group = null;
        if (m.find()) {
            byte[] bytes = new byte[4];
            for (int i = 1; 4 >= i; i++) {
                group = m.group(i);
                bytes[i - 1] = (byte) (Integer.parseInt(group) & 0xFF);
            }
            // getByAddress with four bytes yields an Inet4Address, so the cast holds.
            addr = (Inet4Address) InetAddress.getByAddress(bytes);
        } else {
            // Any input that is not an IPv4 literal is resolved as a host name. An unresolvable
            // name throws UnknownHostException here.
            InetAddress[] hostAddresses = InetAddress.getAllByName(ip4Address);
            for (InetAddress ia : hostAddresses) {
                // IPv6 results are skipped, and the first IPv4 address wins.
                if (ia instanceof Inet4Address) {
                    addr = (Inet4Address) ia;
                    group = "";
                    break;
                }
            }
        }

        // group serves as the found flag: it is non-null after a literal match or an IPv4 hit.
        if (group != null) {
            return new Pair<>(addr, mask);
        } else {
            String msg = String.format("'%s' is not a valid IPv4 host name.", ip4Address);
            throw new UnknownHostException(msg);
        }
    }

    /**
     * Converts a given int value to four byte big-endian.
     *
     * @param number The number to be converted.
     * @return The given number in big-endian byte format.
     */
    @Deprecated
    public static byte[] toBytes(int number) {
        byte[] ret = new byte[4];
        // The array is filled from the last index, giving big-endian order: 0x0A000001 becomes
        // {10,0,0,1}. The unsigned shift keeps negative numbers from sign-filling.
        for (int i = ret.length - 1; i >= 0; i--) {
            char b = (char) (number & 0xff);
            ret[i] = (byte) b;
            number = number >>> 8;
        }
        return ret;
    }

    /**
     * Converts a given four byte big-endian value to int.
     *
     * @param value The byte value to be converted.
     * @return The numerical value of the given number in big-endian byte format.
     */
    @Deprecated
    public static int toInt(byte[] value) {
        int ret = 0;
        for (int i = 0; value.length > i; i++) {
            // {192,168,1,2} gives 0xC0A80102. With more than four bytes, only the last four remain
            // after the shifts.
            ret = ret << 8;
            ret = ret | (value[i] & 0xFF);
        }
        return ret;
    }

    /**
     * Converts the given subnet mask in binary-presentation form into a four byte big-endian value.
     *
     * @param mask byte representation of the acceptable subnet.
     * @return The numerical value of mask.
     */
    protected static int toIntMask(byte mask) {
        int ret;
        // Mask 24 gives ~(0xFFFFFFFF >>> 24), which is 0xFFFFFF00, and mask 0 gives 0. Java takes
        // int shift counts modulo 32, so a shift by 32 would not clear any bits. That is why 32
        // and out-of-range values go to the all-ones branch.
        if (32 > mask && mask >= 0) {
            ret = ~(0xFFFFFFFF >>> mask);
        } else {
            ret = 0xFFFFFFFF;
        }

        return ret;
    }

    /**
     * Returns the number of the IPv4 network prefix.
     * 
     * @param ip The IPv4 address.
     * @param subnetMask The subnet mask bits.
     * @return The network prefix.
     */
    protected static int getNetworkPrefix(byte[] ip, byte subnetMask) {
        return (toInt(ip) & toIntMask(subnetMask));
    }

    /**
     * Checks if an IPv4 address is within a given subnet.
     * 
     * @param ip The IPv4 address to check.
     * @param subnetAddress An IPv4 address within the subnet.
     * @param subnetMask Number of significant bits of the subnet.
     * @return True if ip is a valid IPv4 address for the subnet of subnetAddress and subnetMask.
     */
    public static boolean inSubnet(byte[] ip, byte[] subnetAddress, byte subnetMask) {
        return (getNetworkPrefix(ip, subnetMask) == getNetworkPrefix(subnetAddress, subnetMask));
    }

    /**
     * Finds a local IP address within the given subnet.
     * 
     * @param subnetAddress An IPv4 address within the subnet.
     * @param subnetMask Number of significant bits of the subnet.
     * @return The first matching IPv4 address.
     * @throws SocketException In case of network access problems.
     */
    public static InetAddress findInterface(InetAddress subnetAddress, byte subnetMask) throws SocketException {
        return findInterface(subnetAddress.getAddress(), subnetMask);
    }

    /**
     * Finds a local IP address within the given subnet.
     * 
     * @param subnetAddress An IPv4 address within the subnet.
     * @param subnetMask Number of significant bits of the subnet.
     * @return The first found matching IPv4 address, or {@code null} in no address matches the description.
     * @throws SocketException In case of network access problems.
     */
    public static InetAddress findInterface(byte[] subnetAddress, byte subnetMask) throws SocketException {
        InetAddress ret = null;

        Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
        // The subnet's prefix is computed once and compared with every local IPv4 address.
        int ipPrefix = getNetworkPrefix(subnetAddress, subnetMask);

        while (nis.hasMoreElements()) {
            NetworkInterface iface = nis.nextElement();
            Enumeration<InetAddress> addresses = iface.getInetAddresses();

            while (addresses.hasMoreElements()) {
                // ret is reused for every candidate. The explicit null return below ensures a
                // non-matching last address is never returned.
                ret = addresses.nextElement();

                // IPv6 addresses are skipped because the prefix arithmetic assumes four bytes.
                if (ret instanceof Inet4Address) {
                    if (ipPrefix == getNetworkPrefix(ret.getAddress(), subnetMask)) {
                        return ret;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Checks if one of the interfaces of the current system has an address equal to ipToCheck
     * 
     * @param ipToCheck An IPv4 address to check for locality.
     * @return true, if ipToCheck is a local address of this system, false otherwise
     * @throws SocketException In case of network access problems.
     */
    public static boolean isLocalAddress(InetAddress ipToCheck) throws SocketException {
        boolean ret = false;
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

        // The labelled break leaves both loops on the first hit.
        nextInterface: while (networkInterfaces.hasMoreElements() && !ret) {
            NetworkInterface iface = networkInterfaces.nextElement();
            Enumeration<InetAddress> addresses = iface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                if (address instanceof Inet4Address) {
                    // InetAddress.equals compares the raw addresses, not host names.
                    if (address.equals(ipToCheck)) {
                        ret = true;
                        break nextInterface;
                    }
                }
            }
        }
        return ret;
    }
}
