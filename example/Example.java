// One short example: connects to an iper server and answers each request of one point.
// Arguments: host port pointSn
import com.evrebex.iperc.EberIperc;

public class Example {
    public static void main(String[] args) {
        EberIperc client = new EberIperc(args[0], Integer.parseInt(args[1]));
        client.setRequestListener(args[2], data -> null == data ? "no data"
                : data.toUpperCase() + " (" + data.length() + " characters)");
    }
}
