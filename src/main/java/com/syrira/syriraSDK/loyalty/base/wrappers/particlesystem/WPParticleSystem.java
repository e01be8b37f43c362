/*
 * Runs a particle animation inside a view. Each size change seeds 100 randomly colored particles.
 * An endless ValueAnimator ticks on every frame and hands updateTask to a one-thread executor,
 * which moves, fades and respawns the particles while the UI thread draws them in onDraw. The
 * particle set and the readyToDraw and respawning flags are shared between those two threads.
 * Attaching creates the tick animator and, after a detach, a new executor; detaching cancels the
 * animator and shuts the executor down.
 */
package com.syrira.syriraSDK.loyalty.base.wrappers.particlesystem;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.syrira.syriraSDK.loyalty.model.Point;

import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;

// This class draws a particle system that spreads out from the center of the view.
// The particle movement is calculated on a single background thread.
// Each update the whole view is redrawn so use with caution.

public class WPParticleSystem extends View {
  protected static final ThreadGroup threadGroup = new ThreadGroup("parcicles_queque");
  private ScheduledThreadPoolExecutor executor;
  private HashSet<Particle> particles;
  private ValueAnimator animator;
  /**
   * Cleared while updateTask runs, so a tick only invalidates between passes.
   */
  boolean readyToDraw = true;
  private Random random;
  private float minSpeed;
  private float speedRange;

  public WPParticleSystem(Context context) {
    super(context);
    initialize();
  }

  public WPParticleSystem(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public WPParticleSystem(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initialize();
  }

  private static Thread newThread(Runnable runnable) {
    return new Thread(threadGroup, runnable);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The executor that the last detach shut down is replaced, so the particles move again.
    if (executor.isShutdown()) executor = new ScheduledThreadPoolExecutor(1, WPParticleSystem::newThread);

    // The animator's value is unused; its huge duration just makes it fire an update on every
    // frame until it is cancelled.
    animator = ValueAnimator.ofInt(0).setDuration(Long.MAX_VALUE);
    animator.addUpdateListener(this::onAnimationTick);
    animator.start();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Queued on the worker thread, the same thread that moves the particles, before the executor
    // is shut down.
    executor.execute(this::clearParticles);
    animator.cancel();
    animator.removeAllUpdateListeners();

    // shutdownNow makes later ticks skip work through the isShutdown check until onAttachedToWindow
    // makes a new executor.
    if (!executor.isShutdown()) executor.shutdownNow();

    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    for (Particle p : particles) {
      // A particle in the middle of a respawn is skipped, so it is never drawn with half-updated
      // fields.
      if (!p.respawning) {
        // life runs from at most 244 down to 0, so it fits the 0 to 255 alpha range and the
        // particle fades as it ages.
        p.paint.setAlpha(p.life);
        canvas.drawCircle(p.position.getX(), p.position.getY(), p.radius, p.paint);
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Particles from earlier sizes stay in the set with their old width and height; each call adds
    // 100 more.
    for (int i = 0; i < 100; ++i) {
      int r = random.nextInt(256);
      int g = random.nextInt(256);
      int b = random.nextInt(256);

      particles.add(new Particle(h, w, minSpeed, speedRange, Color.argb(255, r, g, b)));
    }
  }

  private void clearParticles() {
    particles.clear();
  }

  private void initialize() {
    random = new Random();
    executor = new ScheduledThreadPoolExecutor(1, WPParticleSystem::newThread);
    particles = new HashSet<>();
    minSpeed = 0.2f;
    speedRange = 0.5f;
  }

  private void onAnimationTick(ValueAnimator animator) {
    if (!executor.isShutdown()) {
      executor.execute(updateTask);

      if (readyToDraw) invalidate();
    }
  }

  Runnable updateTask = new Runnable() {
    @Override
    public void run() {
      readyToDraw = false;

      for (Particle p : particles) {
        // Each tick moves a particle by three times its velocity; with speeds from 0.2 to 0.7,
        // that is 0.6 to 2.1 pixels.
        p.position.setX(p.position.getX() + p.velocity.getX() * 3);
        p.position.setY(p.position.getY() + p.velocity.getY() * 3);

        // The compound assignment truncates to int, so any life below 2000 loses exactly 1 per
        // tick: 244 becomes 243 and 1 becomes 0, giving at most 244 ticks.
        p.life *= 0.9995;

        if (p.life <= 0) {
          p.respawning = true;
          p.position.setX((float) Math.random() * p.width);
          p.position.setY((float) Math.random() * p.height);
          p.life = (int) (Math.random() * 244) + 1;

          float velX = p.position.getX() - p.width / 2;
          float velY = p.position.getY() - p.height / 2;
          float speed = (float) (p.minSpeed + Math.random() * p.speedRange);

          double module = Math.sqrt(Math.pow(velX, 2) + Math.pow(velY, 2));

          p.velocity.setX((float) (velX / module) * speed);
          p.velocity.setY((float) (velY / module) * speed);

          p.respawning = false;
        }
      }

      readyToDraw = true;
    }
  };
}
