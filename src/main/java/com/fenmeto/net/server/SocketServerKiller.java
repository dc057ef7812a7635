package com.fenmeto.net.server;

import com.fenmeto.net.server.remote.ISocketServerController;

import java.rmi.Naming;

public class SocketServerKiller {

	/**
	 * Kills an instance of <code>SocketServer</code>
	 * identified by the <code>controllerClass</code>
	 * and port arguments passed in at the command line.
	 * 
	 * @param args Expected arguments are: <br>
	 * controllerClass <br>
	 * port <br>
	 * 
	 * For example, if the <code>controllerClass</code> is
	 * <code>com.fenmeto.net.p2p.main.P2PServerController</code>
	 * with a port number of 5050, pass in arguments<br>
	 * <li>	"com.fenmeto.net.p2p.main.P2PServerController"</li>
	 * <li> "5050"</li>
	 */
	public static void main(String[] args) {
		try {
			if (args.length < 2) {
				System.err
						.println("Usage: SocketServerKiller <controller class> <port>");
			} else {

				// locate the controller inteface
				ISocketServerController controller = (ISocketServerController) Naming
						.lookup("//localhost:" + args[1] + "/" + args[0]);
				// kill the server
				controller.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
