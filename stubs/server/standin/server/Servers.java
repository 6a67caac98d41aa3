// Starts the stand-ins for the estate's API server (port 8123) and the licensing server (port 8124)
// and keeps them running until the process is stopped.
package standin.server;

public class Servers {
    public static void main(String[] args) throws InterruptedException {
        EstateServer estate = EstateServer.start(8123);
        LicenceServer licence = LicenceServer.start(8124);
        System.out.println("Estate API server: " + estate.baseUrl());
        System.out.println("Licence server (refuses every request): " + licence.baseUrl());
        Thread.currentThread().join();
    }
}
