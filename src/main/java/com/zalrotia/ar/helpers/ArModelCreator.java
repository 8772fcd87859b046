/*
 * Builds and caches the Sceneform models, views and materials the AR scene reuses, and manages the
 * texture on the scene's plane renderer. With fullUpdate true, it loads an orange texture
 * asynchronously and, once its material exists, starts every cached model, view and line-material
 * build from that callback; getters return null until those builds complete. Plane texturing takes
 * two steps: setDefaultPlaneTexture or a first updatePlaneTexture call starts a build into
 * planeTexture, and a later updatePlaneTexture call applies it. One lazily built repeating sampler
 * is shared by every texture loaded here.
 */
package com.zalrotia.ar.helpers;

import android.content.Context;

import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Color;
import com.google.ar.sceneform.rendering.DpToMetersViewSizer;
import com.google.ar.sceneform.rendering.Light;
import com.google.ar.sceneform.rendering.Material;
import com.google.ar.sceneform.rendering.MaterialFactory;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.google.ar.sceneform.rendering.ShapeFactory;
import com.google.ar.sceneform.rendering.Texture;
import com.google.ar.sceneform.rendering.Texture.Sampler;
import com.google.ar.sceneform.rendering.ViewRenderable;
import com.google.ar.sceneform.rendering.ViewRenderable.HorizontalAlignment;
import com.google.ar.sceneform.rendering.ViewRenderable.VerticalAlignment;
import com.zalrotia.ar.ArInteractor;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk2.R;

import java.util.concurrent.CompletableFuture;

public class ArModelCreator {
  private static final String TAG = "ArModelCreator";
  private static final int TEXTURE_DEFAULT = R.drawable.orange_trigrid_6;
  private static final int TEXTURE_TRANSPARENT = R.drawable.texture_transparent;


  private ViewRenderable mAimView;
  private ViewRenderable mTextView;
  private ViewRenderable mPointView;
  private ModelRenderable mInfinityModel;
  private ModelRenderable mAimModel;
  private ModelRenderable mAimModel2;
  private ModelRenderable mPointModel;
  private Material mLineMaterial;
  private Material mAimLineMaterial;
  /**
   * Spotlight radius and per-axis UV scale that updatePlaneTexture writes into the plane material.
   */
  private float mSpotlightRadius = 5f;
  private float mUvScale = 8f;
  /**
   * Pending plane texture build; null until makePlaneTexture runs, then reused by every
   * updatePlaneTexture call.
   */
  private CompletableFuture<Texture> planeTexture;
  /**
   * Drawable resource id for the plane texture; 0 means none chosen yet, which makePlaneTexture
   * turns into TEXTURE_DEFAULT.
   */
  private int planeTexturePath;
  private Color colorGreen = new Color(android.graphics.Color.GREEN);
  private Color colorWhite = new Color(android.graphics.Color.WHITE);
  private Color colorOrange = new Color(android.graphics.Color.parseColor("#ffa71c"));
  private Material mOrangeMaterial;
  private ModelRenderable mDefaultCube;
  private ModelRenderable mDefaultCylinder;
  private Sampler mSampler;

  /**
   * With fullUpdate false nothing is built, so every model, view and material getter returns null.
   */
  public ArModelCreator(boolean fullUpdate) {
    if (fullUpdate) {
      prepareOrangeMaterialAndCallOtherMakers();
    }
  }

  private Context getContext() {
    return LvgApplication.getContext();
  }

  /**
   * Every maker runs inside the material callback because the cube, cylinder and point sphere read
   * mOrangeMaterial synchronously and need it set first; the other makers start their own
   * asynchronous builds, so their fields fill in later and in no fixed order.
   */
  private void prepareOrangeMaterialAndCallOtherMakers() {
    Texture.builder()
        .setSource(() -> getContext().getAssets().open("textures/texture_orange.png"))
        .setSampler(getTextureSampler())
        .build()
        .thenAccept(t -> {
          MaterialFactory.makeOpaqueWithTexture(LvgApplication.getContext(), t).thenAccept(material -> {
            mOrangeMaterial = material;
            makePointModel();
            makeInfinityModel();
            makeAimModel();
            makeTextModel();
            makeAimLineMaterial();
            makeLineMaterial();
            makeDefaultCube();
            makeDefaultCylinder();
          });
        });
  }

  private void makeDefaultCylinder() {
    // Radius 0.01 and height 0.3 centred at y = 0.15, so the cylinder spans y 0 to 0.3 and stands
    // on its node's origin instead of straddling it.
    mDefaultCylinder = ShapeFactory.makeCylinder(0.01F, 0.3F, new Vector3(0.0f, 0.3f/2, 0.0f), mOrangeMaterial);
    mDefaultCylinder.setShadowCaster(false);
    mDefaultCylinder.setShadowReceiver(false);
  }


  private void makeDefaultCube() {
    mDefaultCube =
        ShapeFactory.makeCube(new Vector3(0.1f, 0.1f, 0.1f), new Vector3(0.0f, 0.0f, 0.0f), mOrangeMaterial);
    mDefaultCube.setShadowCaster(false);
    mDefaultCube.setShadowReceiver(false);
  }


  private void makeLineMaterial() {
    // Assigned asynchronously; getLineMaterial returns null until this completes.
    MaterialFactory.makeTransparentWithColor(getContext(), colorOrange).thenAccept(material -> mLineMaterial = material);
  }

  private void makeAimLineMaterial() {
    Texture.builder()
        .setSource(() -> getContext().getAssets().open("textures/aim_line.png"))
        .setSampler(getTextureSampler())
        .build()
        .thenAccept(t -> MaterialFactory.makeTransparentWithTexture(getContext(), t).thenAccept(m -> mAimLineMaterial = m));
  }

  /**
   * Built on first call and then shared; REPEAT wrapping lets a uvScale above 1 tile the texture
   * across the plane, and trilinear mipmapping smooths it at a distance.
   */
  public Sampler getTextureSampler() {
    if (mSampler == null) {
      mSampler = Sampler.builder()
          .setMinFilter(Sampler.MinFilter.LINEAR_MIPMAP_LINEAR)
          .setMagFilter(Sampler.MagFilter.LINEAR)
          .setWrapModeR(Sampler.WrapMode.REPEAT)
          .setWrapModeS(Sampler.WrapMode.REPEAT)
          .setWrapModeT(Sampler.WrapMode.REPEAT)
          .build();
    }
    return mSampler;
  }

  private void makeAimModel() {
    ViewRenderable.builder()
        .setView(LvgApplication.getContext(), R.layout.view_ar_plane_finded)
        .build()
        .thenAccept(model -> {
          model.setShadowCaster(false);
          model.setShadowReceiver(false);
          // 500 dp per metre; centring both ways puts the view's middle on its node's position.
          model.setSizer(new DpToMetersViewSizer(500));
          model.setHorizontalAlignment(HorizontalAlignment.CENTER);
          model.setVerticalAlignment(VerticalAlignment.CENTER);
          mAimView = model;
        });
  }

  private void makeInfinityModel() {
    MaterialFactory.makeTransparentWithColor(getContext(), colorGreen).thenAccept(material -> {
          // A 500000 x 0.0001 x 500000 transparent green slab centred on the origin; priority 0 is
          // below Sceneform's default, so it is drawn ahead of default-priority renderables.
          ModelRenderable model = ShapeFactory.makeCube(new Vector3(500000f, 0.0001f, 500000f),
              Vector3.zero(), material);
          model.setShadowCaster(false);
          model.setShadowReceiver(false);
          model.setRenderPriority(0);
          mInfinityModel = model;
        });
  }

  private void makePointModel() {
    // From the constructor chain mOrangeMaterial is already set, so the orange material is chosen.
    Material material = mOrangeMaterial != null ? mOrangeMaterial : mLineMaterial;
    ModelRenderable model = ShapeFactory.makeSphere(0.025f, Vector3.zero(), material);
    model.setShadowReceiver(false);
    model.setShadowCaster(false);
    mPointModel = model;
  }

  public ModelRenderable getInfinityModel() {
    return mInfinityModel;
  }

  public ModelRenderable getPointModel() {
    return mPointModel;
  }

  public ViewRenderable getAimView() {
    return mAimView;
  }

  /**
   * Builds a new box on each call, 0.0025 square in cross-section and length long on z, centred on
   * the origin: length 0.4 spans z -0.2 to 0.2. Needs mOrangeMaterial already set by the
   * constructor chain.
   */
  ModelRenderable getLineModel(float length, boolean isAimLine) {
    Material material = mOrangeMaterial;
    ModelRenderable model = ShapeFactory.makeCube(new Vector3(0.0025f, 0.0025f, length),
        Vector3.zero(), material);
    model.setShadowReceiver(false);
    model.setShadowCaster(false);
    return model;
  }

  private void makePlaneTexture() {
    // Resource ids are never 0, so the fallback sets TEXTURE_DEFAULT and re-enters this method,
    // which then takes the else branch and stops.
    if (planeTexturePath == 0) {
      setDefaultPlaneTexture(true);
    } else {
      planeTexture = Texture.builder()
          .setSource(getContext(), planeTexturePath)
          .setSampler(getTextureSampler())
          .build();
    }
  }

  /**
   * Puts the asset straight on the plane material at a 50 x 50 UV scale, leaving planeTexture, the
   * radius and the callback flag as they were, so a later updatePlaneTexture can replace it with
   * the stored texture.
   */
  public void changePlaneTexture(String asset, ArInteractor.ArInteractorCallback callBack) {
    Texture.builder()
        .setSource(() -> getContext().getAssets().open(asset))
        .setSampler(getTextureSampler())
        .build()
        .thenAccept(t -> {
            callBack.getArSceneView()
                .getPlaneRenderer()
                .getMaterial()
                .thenAccept(m -> {
                  m.setTexture("texture", t);
                  m.setFloat2("uvScale", 50f, 50f);

                });
        })
        .exceptionally(
            throwable -> {
              throwable.printStackTrace();
              return null;
            });
  }

  public void updatePlaneTexture(ArInteractor.ArInteractorCallback callBack) {
    // Returns quietly while there is no scene view or plane renderer to texture.
    if (callBack == null || callBack.getArSceneView() == null ||
        callBack.getArSceneView().getPlaneRenderer() == null) {
      return;
    }
    // A first call only starts the build and returns without applying it or setting the flag; the
    // caller has to call again.
    if (planeTexture == null) {
      makePlaneTexture();
      return;
    }
    callBack.getArSceneView()
        .getPlaneRenderer()
        .getMaterial()
        .thenAcceptBoth(planeTexture, (m, t) -> {
          m.setTexture("texture", t);
          m.setFloat2("uvScale", mUvScale, mUvScale);
          m.setFloat("radius", mSpotlightRadius);
          callBack.setFlagIsPlaneTextureUpdated(true);
        })
        .exceptionally(
            throwable -> {
              throwable.printStackTrace();
              return null;
            });
  }

  private void makeTextModel() {
    ViewRenderable.builder()
        .setView(LvgApplication.getContext(), R.layout.view_ar_text)
        .build()
        .thenAccept(model -> {
          model.setShadowCaster(false);
          model.setShadowReceiver(false);
          model.setSizer(new DpToMetersViewSizer(500));
          model.setHorizontalAlignment(HorizontalAlignment.CENTER);
          model.setVerticalAlignment(VerticalAlignment.CENTER);
          mTextView = model;
        });
  }

  /**
   * Hands out a copy and starts building a replacement; null before the first build finishes, and
   * until the replacement lands, repeated calls copy the same earlier view.
   */
  public ViewRenderable getTextView() {
    if (mTextView == null) {
      return null;
    }
    ViewRenderable res = mTextView.makeCopy();
    makeTextModel();
    return res;
  }

  public Light getDefaultLight() {
    return Light.builder(Light.Type.POINT)
        .setColor(colorWhite)
        .setShadowCastingEnabled(false)
        .setIntensity(5000f)
        .build();
  }

  public ModelRenderable getDefaultCube() {
    return mDefaultCube;
  }

  public ModelRenderable getDefaultCylinder() {
    return mDefaultCylinder;
  }

  public Material getLineMaterial() { return mLineMaterial; }

  public Material getAimLineMaterial() { return mAimLineMaterial; }

  /**
   * true selects TEXTURE_DEFAULT, false TEXTURE_TRANSPARENT; this only rebuilds planeTexture, so
   * updatePlaneTexture must run afterwards to show it.
   */
  public void setDefaultPlaneTexture(boolean isWhite) {
    planeTexturePath = isWhite ? TEXTURE_DEFAULT : TEXTURE_TRANSPARENT;
    makePlaneTexture();
  }
}
