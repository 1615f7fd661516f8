/*
 * Watches vehicle movement at monitor priority and, when a move crosses into another section,
 * passes the new location to EntitySpawnTracking for the vehicle and for each passenger that is
 * tracked. Moves that stay inside one section return at the first check, so the tracking lookups
 * run only on section crossings.
 */
package net.coreprotect.listener.entity;

import java.util.List;

import net.coreprotect.utility.EntitySpawnTracking;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.vehicle.VehicleMoveEvent;

public final class VehicleMoveListener implements Listener {

    @EventHandler(priority = EventPriority.MONITOR)
    public void onVehicleMove(VehicleMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Moves that stay inside one section stop here, before any tracking lookup is made.
        if (!EntitySpawnTracking.changesSection(from, to)) {
            return;
        }

        Vehicle vehicle = event.getVehicle();
        if (vehicle == null) {
            return;
        }

        boolean vehicleTracked = EntitySpawnTracking.isTrackedCachedOrMarked(vehicle);
        List<Entity> passengers = vehicle.getPassengers();
        boolean passengerTracked = false;
        if (passengers != null && !passengers.isEmpty()) {
            // This first scan only decides whether any passenger is tracked and stops at the first
            // hit; the loop below repeats the check for each passenger.
            for (Entity passenger : passengers) {
                if (EntitySpawnTracking.isTrackedCachedOrMarked(passenger)) {
                    passengerTracked = true;
                    break;
                }
            }
        }

        if (!vehicleTracked && !passengerTracked) {
            return;
        }

        if (vehicleTracked) {
            EntitySpawnTracking.handleSectionChange(vehicle, to);
        }
        if (passengerTracked) {
            for (Entity passenger : passengers) {
                if (EntitySpawnTracking.isTrackedCachedOrMarked(passenger)) {
                    // Each tracked passenger is given the vehicle's destination, not a location of
                    // its own.
                    EntitySpawnTracking.handleSectionChange(passenger, to);
                }
            }
        }
    }
}
