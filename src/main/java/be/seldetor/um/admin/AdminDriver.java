package be.seldetor.um.admin;

import de.codecentric.boot.admin.server.config.EnableAdminServer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Configuration;

/**
 * This main class is used to start the HC3 Admin
 *
 */
@Configuration
@EnableAdminServer
@SpringBootApplication
public class AdminDriver {
  /**
   * Starts the admin server. The logging path is read from admin.properties when present.
   */
  public static void main (final String[] args) {
    // Runs before SpringApplication.run so logging already sees logging.file.path when it starts;
    // a missing admin.properties is skipped.
    try (InputStream is = AdminDriver.class.getClassLoader().getResourceAsStream("admin.properties")) {
      if(is != null) {
        Properties adminProperties = new Properties();
        adminProperties.load(is);

        final String loggingPath = adminProperties.getProperty("logging.path");
        if (loggingPath != null) {
          System.setProperty("logging.file.path", loggingPath);
        }
      }
    } catch (IOException e) {
      // An unreadable admin.properties stops the process with exit code -1 before Spring starts.
      e.printStackTrace(System.err);
      System.exit(-1);
    }

    SpringApplication.run(AdminDriver.class, args);
  }
}
