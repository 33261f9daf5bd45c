/*
 * Drives a serial-attached analyzer through one scan and prints the decoded samples. main picks a
 * port and calls startScan22, which reopens the port and sends three text commands: generator on,
 * output attenuation, and a scan. The scan command uses the range held in the static start, stop
 * and step fields. After a fixed wait, read pulls whatever bytes have arrived and cuts out the
 * binary block between the scan echo and the last "complete" marker. It then decodes that block
 * two bytes per point, reusing the same static range. The single static port is shared by every
 * method.
 */
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jssc.SerialPort;
import jssc.SerialPortException;

public class MainActivity {
    private static final String _commandPattern = "scn %1$d %2$d %3$d %4$d %5$d \r\n";
    private static final String commandGONPattern = "gon %1$d \r\n";
    private static final String commandSGAPattern = "sga %1$d %2$d \r\n";
    private static final String command22Pattern =  "scn22 %1$d %2$d %3$d %4$d %5$d %6$d %7$d %8$d \r\n";

    private static final Integer GENERATOR_POWER = -25;
    private static final Integer ATTENUATION = -10;

    private static final Long INTERMEDIATE_FREQ = 10700000L;
    private static final Integer POINT_TIMEOUT = 200;
    private static final Integer POINT_ADC_SAMPLES = 20;
    private static final String NEW_LINE = "\r\n";
    private static final double SLEEP_FACTOR = 1.6D;

    private static final long _intermediateFrequency = 500000L;

    private static long start;
    private static long stop;
    private static long step;

    private static long attenuation;

    private static final String WIN_ARINST_PORT = "COM9";
    private static final String WIN_PFEIFFER_PORT = "COM10";
    private static final String RPI_ARINST_PORT = "/dev/ttyACM0";
    private static final String RPI_PFEIFFER_PORT = "/dev/ttyUSB0";
    /**
     * Decides the default port in main when no argument is given; the check is on the lower-cased
     * OS name.
     */
    private static Boolean isWindows =  System.getProperty("os.name").toLowerCase().startsWith("windows");

    private static SerialPort analyzerSerialPort;

    public static void connect(String portName) {
        System.out.println("portName : " + portName);
        // The field is replaced even if opening fails, because the exception below is swallowed.
        analyzerSerialPort = new SerialPort(portName);
        try {
            analyzerSerialPort.openPort();
            // jssc argument order is baud rate, data bits, stop bits, parity, so this is 115200
            // baud, 8 data bits, 1 stop bit, no parity.
            analyzerSerialPort.setParams(
                    115200, 8,
                    1, 0
            );
            int mask = SerialPort.MASK_RXCHAR + SerialPort.MASK_CTS
                    + SerialPort.MASK_DSR;
            analyzerSerialPort.setEventsMask(mask);
        } catch (SerialPortException e) {
            // Error on connect to serial port
        }
    }

    public static void disconnect() {
        if (analyzerSerialPort != null) {

            try {
                analyzerSerialPort.closePort();
            } catch (SerialPortException e) {
                // Error on disconnect from port
            }
        }
    }

    public boolean isConnected() {
        if (analyzerSerialPort != null && analyzerSerialPort.isOpened())
            return true;
        return false;
    }

    public static void write(byte[] out) {
        if (analyzerSerialPort != null) {
            try {
                analyzerSerialPort.writeBytes(out);
            } catch (SerialPortException e) {
                // Error on write
            }
        }
    }

    private static List<Map<String, String>> processBufferData(char[] chrBuffer, Long start, Long stop, Long step) {
        List<Map<String, String>> infoList = new ArrayList<Map<String, String>>();
        for (int i = 0; i < chrBuffer.length - 1; i+=2) {
            // The char-to-byte cast recovers the original byte because each char came from
            // ISO-8859-1 decoding. The low 3 bits of the first byte are the high bits and the
            // second byte is the low 8 bits, giving 0 to 2047. For example, bytes 0x01 and 0xF4
            // give 500, so the amplitude is (800-500)/10 = 30.0.
            int amplitudeIntValue = ((Byte.toUnsignedInt((byte) chrBuffer[i]) & 7) << 8) | (Byte.toUnsignedInt((byte) chrBuffer[i + 1]) & 255);
            double amplitude = (800 - amplitudeIntValue) / 10.0;
            // i is always even, so this equals start + (i/2)*step. For example, i=4 with start
            // 3386000000 and step 500000 gives 3387000000.
            long frequency = start + i*step/2;
            // Stops once the frequency passes stop, so trailing bytes beyond the range are
            // ignored. The range set in startScan22 allows 1011 points.
            if ((frequency - stop) > 0L) {
                break;
            }
            System.out.println("ReceiverArinst22 scanData amplitude : " + ( i / 2 + 1) + "      " + (String.format("%.5f", amplitude)));
            Map<String, String> map = new HashMap<String, String>();
            map.put("frequency", String.valueOf(frequency));
            map.put("amplitude", String.valueOf(amplitude));
            infoList.add(map);
        }
        return infoList;
    }

    private static void writeBytes(byte[] buffer) {
        // Stops at length - 1, as processBufferData does, so only an odd trailing byte is skipped.
        for (int i = 0; i < buffer.length - 1; i+=2) {
            // Masking with 7 and 255 discards sign extension from Java's signed bytes, so this
            // matches the decode in processBufferData.
            int amplitudeIntValue = ((buffer[i] & 7) << 8) | ((buffer[i + 1]) & 255);
            double amplitude = (800 - amplitudeIntValue) / 10.0;
            System.out.println("amplitude                      : " + ( i / 2 + 1) + "      " + (String.format("%.5f", amplitude)));
            System.out.println("buffer data : " + i + "      " + buffer[i] + " " + (buffer[i + 1]));
        }
    }

    public static void read() {
        if (analyzerSerialPort != null) {
            byte[] buffer = null;
            try {
                buffer = analyzerSerialPort.readBytes();

                String strData;
                try {
                    // ISO-8859-1 maps every byte to one char, so binary sample bytes survive the
                    // trip through a String.
                    // When nothing has arrived, readBytes gives null and the reply is empty.
                    strData = new String(buffer != null ? buffer : new byte[0], "ISO-8859-1");
                    Integer scn22Index = strData.indexOf("scn22");
                    Integer lastCompleteIndex = strData.lastIndexOf("complete");

                    // If "scn22" is absent its index is -1, so this can be true without a scan
                    // reply; the check below guards that case.
                    Boolean completed = scn22Index < lastCompleteIndex;

                    if (scn22Index >= 0) {
                        String strBuffer = strData.substring(scn22Index);
                        Integer newlineIndex = strBuffer.indexOf(NEW_LINE);

                        System.out.println("ReceiverArinst22 streamOutput buffer newlineIndex : " + String.valueOf(newlineIndex));

                        if (completed) {
                            Integer completeIndex = strBuffer.lastIndexOf("complete");
                            // Skips the two characters after the echo line's first NEW_LINE and
                            // drops the two characters just before the last "complete", leaving
                            // only sample bytes.
                            strBuffer = strBuffer.substring(newlineIndex + 2, completeIndex - 2);

                            writeBytes(strBuffer.getBytes("ISO-8859-1"));
                            char[] chrBuffer = strBuffer.toCharArray();
                            // Decoding depends on start, stop and step already being set by
                            // startScan22 in this run.
                            processBufferData(chrBuffer, start, stop, step);

                            System.out.println("read buffer length : " + buffer.length + "\n    " + strBuffer);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } catch (SerialPortException e) {
                // Error on read
            }
        }
    }

    private static void setGeneratorON(Integer commandIndex) {
        String command = String.format(commandGONPattern, commandIndex);
        System.out.println("ReceiverArinst22 setGeneratorON : " + command);
        // The command text is plain ASCII, so the platform default encoding sends it unchanged.
        write(command.getBytes());
    }

    private static void setOutputAttenuation(Integer commandAttenuation, Integer commandIndex) {
        String command = String.format(commandSGAPattern, commandAttenuation, commandIndex);
        System.out.println("ReceiverArinst22 setOutputAttenuation : " + command);
        write(command.getBytes());
    }

    private static void startScan22(String port) {
        // Closing first releases a port left open by an earlier call; when the field is still
        // null, disconnect does nothing.
        disconnect();
        connect(port);

        start = 3386000000L;
        stop = 3891000000L;
        step = 500000L;
        attenuation = ATTENUATION;

        Integer commandIndex = 0;
        // With GENERATOR_POWER of -25 this is 10000 + (-10)*100 = 9000, and the same value goes
        // into both the sga and scn22 commands.
        Integer commandAttenuation = 10000 + (GENERATOR_POWER + 15) * 100;

        setGeneratorON(commandIndex);
        setOutputAttenuation(commandAttenuation, commandIndex);

        // With these values the command is "scn22 3386000000 3891000000 500000 200 20 10700000
        // 9000 0" followed by CRLF.
        String command = String.format(command22Pattern, start, stop, step, POINT_TIMEOUT, POINT_ADC_SAMPLES, INTERMEDIATE_FREQ, commandAttenuation, commandIndex);
        System.out.println("ReceiverArinst22 scanData : " + command);
        write(command.getBytes());
    }

    public static void main(String[] args) {

        // The first argument, when given, overrides the OS-based default port.
        String port = args.length > 0 ? args[0] : isWindows ? WIN_ARINST_PORT : RPI_ARINST_PORT;
        startScan22(port);

        try {
            // read takes only what is buffered after this fixed wait. If the reply has not reached
            // "complete" by then, nothing is decoded.
            Thread.sleep(3000L);
            read();
            disconnect();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
