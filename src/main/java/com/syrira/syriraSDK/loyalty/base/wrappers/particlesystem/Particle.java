/*
 * Holds one particle's state: a random start point inside the given area, a velocity pointing away
 * from the area's center at a speed from minSpeed to minSpeed plus speedRange, a radius below 6, a
 * life from 1 to 244 that is later used as its alpha, and its own fill paint.
 */
package com.syrira.syriraSDK.loyalty.base.wrappers.particlesystem;

import android.graphics.Paint;

import com.syrira.syriraSDK.loyalty.model.Point;

public final class Particle {
  int color;
  Point position;
  Point velocity;
  float radius;
  float width;
  float height;
  Paint paint;
  boolean respawning = false;
  int life;
  float minSpeed;
  float speedRange;

  public Particle(float aHeight, float aWidth, float minSpeed, float speedRange, int color) {
    this.color = color;
    this.height = aHeight;
    this.width = aWidth;
    this.minSpeed = minSpeed;
    this.speedRange = speedRange;

    float x = (float) Math.random() * aWidth;
    float y = (float) Math.random() * aHeight;
    this.position = new Point(x, y);

    float speed = (float) (minSpeed + Math.random() * speedRange);
    radius = (float) Math.random() * 6f;
    life = (int) (Math.random() * 244) + 1;

    // Velocity is the offset from the center, scaled to unit length, times speed: width 200,
    // height 100 and position (150, 50) give offset (50, 0) and velocity (speed, 0).
    float velX = this.position.getX() - this.width / 2;
    float velY = this.position.getY() - this.height / 2;

    double module = Math.sqrt(Math.pow(velX, 2) + Math.pow(velY, 2));

    velocity = new Point((float) (velX / module) * speed, (float) (velY / module) * speed);

    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(this.color);
  }

}
