/*
 * Starts the Spring Boot application, whose component scan from this package creates beans such as
 * the configuration service.
 */
package upm.virtualgateway;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class VirtualGatewayApplication {

	public static void main(String[] args) {
		SpringApplication.run(VirtualGatewayApplication.class, args);
	}

}
