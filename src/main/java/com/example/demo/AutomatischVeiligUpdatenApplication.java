/*
 * Starts the Spring Boot application with scheduling enabled, which the periodic update check
 * depends on, and prints a fixed startup message once this bean is constructed.
 */
package com.example.demo;

import jakarta.annotation.PostConstruct;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class AutomatischVeiligUpdatenApplication {

	public static void main(String[] args) {
		SpringApplication.run(AutomatischVeiligUpdatenApplication.class, args);
	}

	@PostConstruct
	public void confirmStartup() {
		System.out.println("✅ Nieuwe versie actief: 1.0.2 - code werkt!");
	}
}
