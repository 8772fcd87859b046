/*
 * Holds plane detection results for JSON output. Each plane carries world and screen centers and
 * outlines, an order value and a four-corner reference object, next to the image size and
 * metadata. The wrapper and the reference object serialize themselves with the shared Gson
 * instance in toString.
 */
package com.zalrotia.ar;

import com.google.ar.sceneform.math.Vector3;

import restmodule.models.BaseModel;

public class CustomPlaneWrapper {
    public Planes[] planes;
    public int imageWidthInPx;
    public int imageHeightInPx;
    public MetaData metaData;

    public CustomPlaneWrapper () {
        metaData = new MetaData();
    }

    public static class Planes {
        public Vector3 worldCenter;
        public Vector3[] worldPolygon;
        public Vector3 screenCenter;
        public Vector3[] screenPolygon;
        public int order;
        public CustomRefObject referenceObject;
    }

    public static class CustomRefObject {
        public Vector3[] worldPolygon;
        public Vector3[] screenPolygon;

        /**
         * Eight zero vectors give a default object four corners in each polygon.
         */
        public CustomRefObject () {
            this(new Vector3(),new Vector3(),new Vector3(),new Vector3(),
                    new Vector3(), new Vector3(), new Vector3(), new Vector3());
        }

        public CustomRefObject(Vector3 wp1, Vector3 wp2, Vector3 wp3, Vector3 wp4,
                               Vector3 sp1, Vector3 sp2, Vector3 sp3, Vector3 sp4) {
            // the second and third points are stored swapped
            worldPolygon = new Vector3[]{wp1,wp3,wp2,wp4};
            screenPolygon = new Vector3[] {sp1,sp3,sp2,sp4};
        }

        @Override
        public String toString() {
            return BaseModel.getGson().toJson(this);
        }
    }

    public static class MetaData {
        /**
         * Defaults to 1.0.0 and is written into the JSON with the metadata.
         */
        private String algorithmVersion = "1.0.0";

        public String getAlgorithmVersion() {
            return algorithmVersion;
        }

        public void setAlgorithmVersion(String algorithmVersion) {
            this.algorithmVersion = algorithmVersion;
        }
    }

    @Override
    public String toString() {
        return BaseModel.getGson().toJson(this);
    }
}
